package com.briritra.ctrl.android.sdk.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.util.Date;

/**
 * Class that represents single available firmware version.
 */
public class CtrlFirmwareVersion {
    private final String versionName;
    private final Date versionDate;
    @PrivateApi
    private final String location;
    private final String patchNotes;
    @PrivateApi
    private final String stackPath;
    @PrivateApi
    private final String stackVersion;

    /**
     * versionName and location must be non-null. The parser rejects entries where either is
     * missing, null or empty, so both are always non-empty text.
     */
    @PrivateApi
    CtrlFirmwareVersion(@NonNull String versionName, @Nullable Date versionDate, @NonNull String location, @Nullable String patchNotes, @Nullable String stackPath, @Nullable String stackVersion) {
        this.versionName = versionName;
        this.versionDate = versionDate;
        this.location = location;
        this.patchNotes = patchNotes;
        this.stackPath = stackPath;
	    this.stackVersion = stackVersion;
    }


    /**
     * Returns name of this firmware version.
     *
     * @return {@link String} with name of this firmware version, never {@code null}.
     */
    @NonNull
    public String versionName() {
        return versionName;
    }

    /**
     * Returns date when this firmware version has been introduced/released.
     *
     * <p><b>NOTE:</b> Date is parsed as Coordinated Universal Time (UTC).</p>
     *
     * @return {@link Date} with time when this firmware was introduced in UTC, or {@code null}
     * if no information for this.
     */
    @Nullable
    public Date versionDate() {
        // Date is mutable, so a copy is returned to keep callers from altering the stored value.
        return versionDate != null ? new Date(versionDate.getTime()) : null;
    }

    /**
     * Returns location of firmware file, not used publicly.
     *
     * @return {@link String} with location of firmware file.
     */
    @PrivateApi
    @NonNull
    String location() {
        return location;
    }

    /**
     * Returns patch notes for this firmware, or {@code null} if there are no patch notes.
     *
     * @return the patch notes for this firmware version or {@code null}.
     */
    @Nullable
    public String patchNotes() {
        return patchNotes;
    }

	/**
	 * Returns version of stack bundled with this firmware version. This is not used publicly.
	 *
	 * @return Version of stack bundled with this firmware version.
	 */
	@PrivateApi
    @Nullable
    public String stackVersion() {
    	return stackVersion;
    }

	/**
	 * Returns path to stack file bundled with this firmware version. This is not used publicly.
	 *
	 * @return Path to stack file bundled with this firmware version.
	 */
	@PrivateApi
    @Nullable
    public String stackPath() {
        return stackPath;
    }


    @Override
    public String toString() {
        // location, stackPath and stackVersion are left out, so only public details appear in the
        // output.
        return "CtrlFirmwareVersion{" +
                "versionName='" + versionName + '\'' +
                ", versionDate=" + versionDate +
                ", patchNotes='" + patchNotes + '\'' +
                '}';
    }
}
