package com.briritra.ctrl.android.sdk.firmware;

import android.support.annotation.NonNull;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.util.List;

/**
 * Simple parser of {@link CtrlFirmwareVersion} from JSON strings.
 */
@PrivateApi
abstract class CtrlFirmwareVersionsParser {
	/**
	 * This is the only factory. Callers hold the abstract type, so only the implementation depends
	 * on org.json, and any parse failure reaches them as a plain Exception.
	 */
	@NonNull
	static CtrlFirmwareVersionsParser create() {
		return new CtrlFirmwareVersionsParserImpl();
	}


	/**
	 * Parses {@link List} with {@link CtrlFirmwareVersion} from JSON string.
	 *
	 * <p><b>NOTE:</b> Throws {@link Exception} if json string does not represent valid JSON or
	 * if it has not conform to api requirements.</p>
	 *
	 * @param json string with JSON representation of {@link List} of {@link CtrlFirmwareVersion}.
	 * @return {@link List} with {@link CtrlFirmwareVersion} that has been parsed out of specified JSON string, never {@code null}.
	 * @throws Exception on any error.
	 */
	@NonNull
	abstract List<CtrlFirmwareVersion> parseArray(@NonNull String json) throws Exception;

	/**
	 * Parses {@link CtrlFirmwareVersion} from JSON string.
	 *
	 * <p><b>NOTE:</b> Throws {@link Exception} if json string does not represent valid JSON or
	 * if it has not conform to api requirements.</p>
	 *
	 * @param json string with JSON representation of {@link CtrlFirmwareVersion}.
	 * @return {@link CtrlFirmwareVersion} that has been parsed out of specified JSON string, never {@code null}.
	 * @throws Exception on any error.
	 */
	@NonNull
	abstract CtrlFirmwareVersion parseObject(@NonNull String json) throws Exception;
}
