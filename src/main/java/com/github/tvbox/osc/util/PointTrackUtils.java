/*
 * Posts a tracking event to the point-track endpoint, with the point name and code sent as form
 * fields.
 */
package com.github.tvbox.osc.util;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;

public class PointTrackUtils {

    public static void getPointTrack(String point, String code) {
        OkGo.<String>post(HawkConfig.API_HOST + HawkConfig.URL_POINT_TRACK)
                .params("point", point)
                .params("code", code)
                .execute(new AbsCallback<String>() {

                    @Override
                    public String convertResponse(okhttp3.Response response) throws Throwable {
                        // The answer is read as text, but no success or error handler is
                        // overridden, so the caller learns nothing of the outcome.
                        return response.body().string();
                    }
                });
    }
}
