/*
 * Gets a push token on a background thread, registers it with the server, then reports the result
 * on the main thread. doInBackground signs the request with ContextKeeper.generateSignature and
 * picks the student or subscriber call by ContextKeeper.APP_TYPE. It saves the token only after a
 * successful reply, and it leaves either a RequestStatus or the error text in the field that
 * onPostExecute reads. ContextKeeper.setContext must have run, since settings and network come
 * from it.
 */
package ru.lorrorex.schoolwalletapi.api.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import retrofit2.Call;
import retrofit2.Response;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.RequestStatus;

/**
 * Takes a push token from GCM and registers it with the server; the callback runs on the main thread.
 */
public class PushCreator extends AsyncTask<Void, Void, RequestStatus> {
    private static final String TAG = "PushCreator";
    private static final String SENDER_ID = "schoolwallet";
    private static final int PNS_SERVICE_GCM = 1;

    private Context context;
    private RequestCallback<RequestStatus> callback;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible on
     * the main thread.
     */
    private String error;

    public PushCreator(Context context, RequestCallback<RequestStatus> callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected RequestStatus doInBackground(Void... params) {
        try {
            // A blocking call, which is why it runs in doInBackground; any failure lands in the
            // catch below.
            String token = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
            Log.d(TAG, "token: " + token);
            SettingsHelper settings = ContextKeeper.getSettings();
            String hash = settings.getImeiHash();
            // Lists the sent parameters in name order with the matching id appended, e.g. APP_TYPE
            // 2, hash h, token t, id 9 gives
            // "apptype=2&imeihash=h&pns_service=1&pns_token=t&subscriberid=9".
            String signatureKey = "apptype=" + ContextKeeper.APP_TYPE + "&imeihash=" + hash
                    + "&pns_service=" + PNS_SERVICE_GCM + "&pns_token=" + token;

            Call<RequestStatus> request;
            if (ContextKeeper.APP_TYPE == 4 || ContextKeeper.APP_TYPE == 5) {
                String studentId = settings.getStudentId();
                String signature = ContextKeeper.generateSignature(signatureKey + "&studentid=" + studentId);
                request = ContextKeeper.getNetwork().registerStudentToken(ContextKeeper.APP_TYPE, hash,
                        PNS_SERVICE_GCM, token, null, null, studentId, signature);
            } else {
                String id = settings.getSubscriberID();
                String signature = ContextKeeper.generateSignature(signatureKey + "&subscriberid=" + id);
                request = ContextKeeper.getNetwork().registerSubToken(ContextKeeper.APP_TYPE, hash,
                        PNS_SERVICE_GCM, token, id, signature);
            }

            Response<RequestStatus> response = request.execute();
            // A successful status with an empty body counts as a failure, and then the token is
            // not saved.
            if (response.isSuccess() && response.body() != null) {
                settings.setPushToken(token);
                return response.body();
            }
            // Reached for non-success replies and for empty bodies.
            error = NetworkHelper.getErrorMessage(response.errorBody());
        } catch (Exception e) {
            // Catches every exception, including network and GCM failures, so the callback always
            // runs; NO_MSG stands in when the exception has no message.
            error = e.getMessage() == null ? NetworkHelper.NO_MSG : e.getMessage();
            Log.e(TAG, error);
        }
        return null;
    }

    @Override
    protected void onPostExecute(RequestStatus status) {
        // A null status always means failure, and error then holds the reason.
        if (status != null) {
            callback.onSuccess(status);
        } else {
            callback.onError(error);
        }
    }
}
