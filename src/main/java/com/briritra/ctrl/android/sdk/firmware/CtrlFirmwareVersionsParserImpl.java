/*
 * Turns JSON into CtrlFirmwareVersion objects using org.json. Both parseArray and parseObject pass
 * each object through parse, which requires versionNumber and location, treats the other keys as
 * optional, and reads versionDate as a UTC timestamp. JSON syntax errors, wrong element types and
 * missing required keys all surface as an Exception to the caller.
 */
package com.briritra.ctrl.android.sdk.firmware;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.briritra.ctrl.android.sdk.annotations.PrivateApi;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of {@link CtrlFirmwareVersionsParser} using {@link org.json.JSONArray}/{@link org.json.JSONObject}.
 */
@PrivateApi
class CtrlFirmwareVersionsParserImpl extends CtrlFirmwareVersionsParser {

    @Override
    @NonNull
    List<CtrlFirmwareVersion> parseArray(@NonNull String json) throws Exception {
        JSONArray jsonArray = new JSONArray(json);
        int arrayLength = jsonArray.length();
        // An empty array throws instead of returning an empty list, so a returned list always has
        // at least one entry.
        if (arrayLength <= 0) {
            throw new Exception("Empty array detected, no available versions");
        }
        List<CtrlFirmwareVersion> list = new ArrayList<>(arrayLength);
        for (int i = 0 ; i < arrayLength ; i++) {
            // getJSONObject throws when an element is not an object, so a single bad entry fails
            // the whole array.
            list.add(parse(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    @Override
    @NonNull
    CtrlFirmwareVersion parseObject(@NonNull String json) throws Exception {
        return parse(new JSONObject(json));
    }

    @NonNull
    private static CtrlFirmwareVersion parse(@NonNull JSONObject jsonObject) throws Exception {
        String versionName = optString(jsonObject, "versionNumber");
        String location = optString(jsonObject, "location");
        // optString turns an absent key, a JSON null and an empty string into null, so each of
        // these counts as missing here.
        if (versionName == null || location == null) {
            throw new Exception("Bad response format, missing required JSON keys");
        }
        String patchNotes = optString(jsonObject, "patchNotes");
        // A date that is absent or does not match the pattern gives null instead of failing the
        // parse.
        Date versionDate = parseDate(optString(jsonObject, "versionDate"));
        String stackLocation = optString(jsonObject, "stackPath");
        String stackVersion = optString(jsonObject, "stackVersion");

        return new CtrlFirmwareVersion(versionName, versionDate, location, patchNotes, stackLocation, stackVersion);
    }

    @Nullable
    private static String optString(@NonNull JSONObject jsonObject, @NonNull String key) {
        // isNull is true for both a missing key and an explicit JSON null. Checking it first keeps
        // optString from returning the text "null". Non-string values such as numbers come back as
        // their text form.
        if (jsonObject.isNull(key)) {
            return null;
        }
        String result = jsonObject.optString(key, null);
	    return TextUtils.isEmpty(result) ? null : result;
    }

    @Nullable
    private static Date parseDate(@Nullable String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        // The pattern requires milliseconds, so a timestamp without the fractional part fails to
        // parse and yields null. A new formatter on each call means calls share none of
        // SimpleDateFormat's mutable state.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        // Reading the text as UTC makes the resulting Date independent of the device's time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }
}
