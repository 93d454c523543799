/*
 * Sends signed requests to a remote REST API and hands each result to a RequestCallback.
 * initNetwork builds one Retrofit client from the endpoint URL held in ContextKeeper's settings,
 * and every request method below reaches the API through ContextKeeper.getNetwork(). Most request
 * methods read the device IMEI hash and a subscriber or student ID from settings. They join these
 * with their arguments into an ordered key=value&key=value string, pass it to
 * ContextKeeper.generateSignature, and enqueue an asynchronous Retrofit call carrying the values
 * and the signature. Each response ends in onSuccess with the parsed body or onError with text
 * taken from the body's status, from getErrorMessage or from a thrown exception. authorize stores
 * the subscriber ID, name and key in settings, and the subscriber-scoped methods later read those
 * values back.
 */
package ru.lorrorex.schoolwalletapi.api.helpers;

import android.util.Log;

import com.google.gson.JsonSyntaxException;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.schoolwalletapi.api.data.AddresseesList;
import ru.lorrorex.schoolwalletapi.api.data.AppVersion;
import ru.lorrorex.schoolwalletapi.api.data.ArticleAddItemList;
import ru.lorrorex.schoolwalletapi.api.data.ArticleAddItemResponse;
import ru.lorrorex.schoolwalletapi.api.data.ArticleList;
import ru.lorrorex.schoolwalletapi.api.data.ArticleUpdateList;
import ru.lorrorex.schoolwalletapi.api.data.ArticleUpdateResponse;
import ru.lorrorex.schoolwalletapi.api.data.AuthResponse;
import ru.lorrorex.schoolwalletapi.api.data.Avatar;
import ru.lorrorex.schoolwalletapi.api.data.ChildSaleList;
import ru.lorrorex.schoolwalletapi.api.data.ChildrenList;
import ru.lorrorex.schoolwalletapi.api.data.NotificationList;
import ru.lorrorex.schoolwalletapi.api.data.PersonInfo;
import ru.lorrorex.schoolwalletapi.api.data.ReportList;
import ru.lorrorex.schoolwalletapi.api.data.RequestStatus;
import ru.lorrorex.schoolwalletapi.api.data.SaleInfo;
import ru.lorrorex.schoolwalletapi.api.data.SaleWrite;
import ru.lorrorex.schoolwalletapi.api.data.Shift;
import ru.lorrorex.schoolwalletapi.api.utils.Serializator;

/**
 * Has only static members, and its single piece of mutable state is the Retrofit field. Each
 * request method starts its own call and returns at once; results arrive later in the callbacks.
 */
public class NetworkHelper {
    /**
     * Replaces a null exception message in getErrorMessage and in the request methods' catch
     * blocks, so onError gets text on those paths. The onFailure handlers do not use it.
     */
    public static final String NO_MSG = "No error message in exception";
    private static final String TAG = "NetworkHelper";
    /**
     * Assigned only in initNetwork. It is null until that runs, and each later call replaces it
     * with a client for the endpoint URL current at that moment.
     */
    private static Retrofit retrofit;

    /**
     * Returns the instance built by the most recent initNetwork call, or null if initNetwork has
     * never run.
     */
    public static Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Builds the HTTP client and Retrofit, then returns the generated RestfulHelper. The endpoint
     * URL is read only here, so a changed setting takes effect only after this runs again.
     */
    public static RestfulHelper initNetwork() {
        // BASIC level logs each request line and response status line with timing, not headers or
        // bodies.
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Retries on connection failure and allows 30 seconds each for writing the request and
        // reading the response. The connect timeout is not set here, so OkHttp's default applies.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .retryOnConnectionFailure(true)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Logged at warning level, so the URL in use stays visible in logs that filter out debug
        // output.
        Log.w(TAG, "Endpoint URL: " + ContextKeeper.getSettings().getEndpointURL());
        // Gson turns JSON response bodies into the data classes that RestfulHelper declares as its
        // return types.
        retrofit = new Retrofit.Builder()
                .baseUrl(ContextKeeper.getSettings().getEndpointURL())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Retrofit generates the RestfulHelper implementation. The request methods in this class
        // do not take this return value directly; they call ContextKeeper.getNetwork() each time.
        return retrofit.create(RestfulHelper.class);
    }

    /**
     * Turns an error response body into a single line of text and does not let exceptions escape.
     * It tries RequestStatus first and then SaleInfo, because the two types carry their message
     * differently: one as an object with a description, the other as plain text.
     */
    public static String getErrorMessage(ResponseBody body) {
        try {

            String error_m = "";

            String bodyString = null;
            // A null body skips parsing and yields a fixed text. This is the case for a 2xx
            // response whose body was null, since Retrofit gives no error body for successful
            // responses.
            if (body == null) {
                error_m = "Response error body is null";
            } else {
                // string() consumes the body stream, so the text is read once into bodyString and
                // both parse attempts reuse it. An IOException here goes straight to the outer
                // catch.
                bodyString = body.string();
                try {
                    Log.d(TAG, "getErrorMessage: trying to deserialize to RequestStatus");
                    // JSON that does not fit RequestStatus makes Gson throw JsonSyntaxException or
                    // IllegalStateException. Either one moves control to the SaleInfo attempt
                    // below.
                    RequestStatus temp = Serializator.deserializeObject(bodyString, RequestStatus.class);
                    // Each null check yields its own fixed text, so a log reader can tell a
                    // missing object from a missing message.
                    if (temp == null) {
                        error_m = "Request status object is null";
                    } else if (temp.getMessage() == null) {
                        error_m = "Error message is null";
                    } else {
                        // The description inside the message object becomes the returned text.
                        error_m = temp.getMessage().getDescription();
                    }
                } catch (JsonSyntaxException | IllegalStateException e) {
                    Log.d(TAG, "getErrorMessage: trying to deserialize to SaleInfo");
                    // Here getMessage() is already a String and is used as it stands, with no
                    // nested description object.
                    SaleInfo temp = Serializator.deserializeObject(bodyString, SaleInfo.class);
                    if (temp == null) {
                        // Uses the same fixed texts as the first branch, so the result does not
                        // show which of the two types was parsed.
                        error_m = "Request status object is null";
                    } else if (temp.getMessage() == null) {
                        error_m = "Error message is null";
                    } else {
                        error_m = temp.getMessage();
                    }
                }
            }
            // Logged under its own tag, so the final text appears in the log whichever branch
            // produced it.
            Log.d("getErrorMessage-error_m", error_m);
            return error_m;
        } catch (Exception e) {
            String error_m;
            if (e.getMessage() == null) {
                error_m = NO_MSG;
            } else {
                error_m = e.getMessage();
            }

            Log.d("getErrorMessage-catch", error_m);
            return error_m;
        }
    }

    /**
     * Logs in with the given login and password. On an accepted answer it saves credentials and
     * identity to settings before it reports success. Unlike the other request methods it sends no
     * signature and has no surrounding try/catch, so an exception while building the call reaches
     * the caller directly.
     */
    public static void authorize(final String login, final String pass, final RequestCallback<AuthResponse> callback) {
        // The IMEI hash from settings and ContextKeeper.APP_TYPE go with the credentials as extra
        // arguments.
        String hash = ContextKeeper.getSettings().getImeiHash();
        Call<AuthResponse> request = ContextKeeper.getNetwork().authorization(login, pass, hash, ContextKeeper.APP_TYPE);
        request.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // A successful status can still come with a null body, so the code requires both a
                // 2xx status and a body before it reads the body.
                if (response.isSuccess() && (response.body() != null)) {
                    AuthResponse authResponse = response.body();
                    // The success flag is a string compared without regard to case. "true" and
                    // "TRUE" pass; any other value, "1" included, leads to the error.success key.
                    if (authResponse.getSuccess().compareToIgnoreCase("true") == 0) {

                        //Check permissions
                        if (authResponse.getUsertype() == 4 || authResponse.getUsertype() == 6) {
                            // Only user types 4 and 6 get past this check. The settings calls are
                            // chained, and all five values are written before onSuccess runs, so
                            // the callback can already read them from settings.
                            ContextKeeper.getSettings()
                                    .setEmail(login)
                                    .setPass(pass)
                                    .setSubscriberID(authResponse.getSubscriberid())
                                    .setSubscriberName(authResponse.getName())
                                    .setPrivateKey(authResponse.getKey());
                            callback.onSuccess(authResponse);
                        } else {
                            // A valid login whose user type is neither 4 nor 6 gets the fixed key
                            // error.permissions, and nothing is written to settings.
                            callback.onError("error.permissions");
                        }

                    } else {
                        callback.onError("error.success");
                    }
                } else {
                    // Covers a non-2xx status and a 2xx status with no body; both report the text
                    // that getErrorMessage extracts.
                    callback.onError(getErrorMessage(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                // Network and conversion failures pass the Throwable's message through unchanged,
                // and that message may be null.
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * Requests server status with only the IMEI hash. The signature covers the single pair
     * imeihash=<hash>, with no subscriber or student ID.
     */
    public static void checkServer(final RequestCallback<RequestStatus> callback) {
        try {
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "imeihash=" + hash;
            String signature = ContextKeeper.generateSignature(signatureKey);

            // Building and enqueueing the call happen inside the try, so exceptions there reach
            // onError through the catch. Code that runs later in the callbacks is outside this
            // try.
            Call<RequestStatus> request = ContextKeeper.getNetwork().serverStatus(hash, signature);
            request.enqueue(new Callback<RequestStatus>() {
                @Override
                public void onResponse(Call<RequestStatus> call, Response<RequestStatus> response) {
                    // The parsed status is passed on as it is; this method does not check its
                    // content, unlike performFreesale.
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<RequestStatus> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("checkServer", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("checkServer", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Fetches version data for the given app type. No IMEI hash or signature is read or sent, so
     * this works before any login data exists in settings.
     */
    public static void appVersion(int apptype, final RequestCallback<AppVersion> callback) {
        try {

            Call<AppVersion> request = ContextKeeper.getNetwork().appVersion(apptype);
            request.enqueue(new Callback<AppVersion>() {
                @Override
                public void onResponse(Call<AppVersion> call, Response<AppVersion> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<AppVersion> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("appVersion", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("appVersion", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Sends a freesale write for a sum and a student, signed over six pairs in a fixed order. A
     * 2xx answer counts as success only if its status text says so.
     */
    public static void performFreesale(int prng, float sum, String studentid, String authtype, final RequestCallback<RequestStatus> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            // Float.toString formats the sum, so 150.5f becomes "150.5" and 100f becomes "100.0".
            // For those values the signed text is
            // imeihash=H&prng=P&studentid=S&authtype=A&subscriberid=I&sum=150.5. Any change to
            // pair order, key names or number format changes the signature.
            String signatureKey = "imeihash=" + hash + "&prng=" + prng
                    + "&studentid=" + studentid + "&authtype=" + authtype
                    + "&subscriberid=" + id + "&sum="
                    + Float.toString(sum);

            String signature = ContextKeeper.generateSignature(signatureKey);

            // The arguments follow RestfulHelper's parameter order (hash, prng, studentid,
            // subscriber ID, sum, authtype), which differs from the order in the signed string.
            Call<RequestStatus> request = ContextKeeper.getNetwork().
                    writeFreesale(hash, prng, studentid, id, sum, authtype, signature);
            request.enqueue(new Callback<RequestStatus>() {
                @Override
                public void onResponse(Call<RequestStatus> call, Response<RequestStatus> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        // This is a substring test, so any status that contains "success" is
                        // accepted. getRepayment and sendPush instead require the status to equal
                        // "success" exactly.
                        if (response.body().getStatus().contains("success")) {
                            callback.onSuccess(response.body());
                        } else {
                            // When the status lacks "success", the raw status text itself becomes
                            // the error message.
                            callback.onError(response.body().getStatus());
                        }
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<RequestStatus> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Acknowledges a push message. It signs as the stored subscriber, or as the stored student
     * when APP_TYPE is 4 or 5.
     */
    public static void confirmPush(String messageId, final RequestCallback<RequestStatus> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            // Shared prefix imeihash=<hash>&messageid=<id>. Each branch adds its own identity pair
            // to it before signing, so the two signatures differ.
            String signatureKey = "imeihash=" + hash + "&messageid=" + messageId;

            String signature = ContextKeeper.generateSignature(signatureKey + "&subscriberid=" + id);

            // The subscriber call is built first and is kept unless the APP_TYPE check replaces
            // it. A replaced call is never enqueued, so only one request is sent.
            Call<RequestStatus> request = ContextKeeper.getNetwork().confirmSubPush(hash, messageId, id, signature);

            // When APP_TYPE is 5 or 4, the student ID from settings replaces the subscriber ID in
            // both the signed text and the request, and a different endpoint is used.
            if (ContextKeeper.APP_TYPE == 5 || ContextKeeper.APP_TYPE == 4) {
                String studentId = ContextKeeper.getSettings().getStudentId();
                String student_signature = ContextKeeper.generateSignature(signatureKey + "&studentid=" + studentId);
                request = ContextKeeper.getNetwork().confirmStudentPush(hash, messageId, studentId, student_signature);
            }
            request.enqueue(new Callback<RequestStatus>() {
                @Override
                public void onResponse(Call<RequestStatus> call, Response<RequestStatus> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        // Applies the same substring test on the status as performFreesale.
                        if (response.body().getStatus().contains("success")) {
                            callback.onSuccess(response.body());
                        } else {
                            callback.onError(response.body().getStatus());
                        }
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<RequestStatus> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            // The subscriber ID is read on both paths, so a failure there reaches this catch even
            // when the student endpoint would have been used.
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Reads the balance for the student ID stored in settings, not for one passed in. The signed
     * pairs are studentid and then imeihash.
     */
    public static void getStudentBalance(final RequestCallback<PersonInfo> callback) {
        try {
            String studentid = ContextKeeper.getSettings().getStudentId();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "studentid=" + studentid
                    + "&imeihash=" + hash;

            String signature = ContextKeeper.generateSignature(signatureKey);

            // Here the request takes hash before studentid, the reverse of the signed order.
            Call<PersonInfo> request = ContextKeeper.getNetwork().getStudentBalance(hash, studentid, signature);
            request.enqueue(new Callback<PersonInfo>() {
                @Override
                public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<PersonInfo> call, Throwable t) {
                    // Logs NO_MSG in place of a null message, but onError still receives the
                    // original message, which may be null.
                    Log.e("NetworkHelper", t.getMessage() == null ? NO_MSG : t.getMessage());
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Signs the same text as getStudentBalance, but for a student ID the caller supplies, and
     * sends it through getStudentInfoWithHash.
     */
    public static void getStudentInfo(String studentid, final RequestCallback<PersonInfo> callback) {
        try {
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "studentid=" + studentid
                    + "&imeihash=" + hash;
            // The unsigned key text, including the IMEI hash, goes to the debug log under the tag
            // getStudent.
            Log.d("getStudent", signatureKey);
            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<PersonInfo> request = ContextKeeper.getNetwork().getStudentInfoWithHash(studentid, hash, signature);
            request.enqueue(new Callback<PersonInfo>() {
                @Override
                public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<PersonInfo> call, Throwable t) {
                    Log.e("NetworkHelper", t.getMessage() == null ? NO_MSG : t.getMessage());
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Overload that sends no IMEI hash. Both the signed text and the request carry only the stored
     * student ID, for example studentid=42.
     */
    public static void getStudentInfo(final RequestCallback<PersonInfo> callback) {
        try {
            String studentid = ContextKeeper.getSettings().getStudentId();

            String signatureKey = "studentid=" + studentid;
            Log.d("getStudent", signatureKey);
            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<PersonInfo> request = ContextKeeper.getNetwork().getStudentInfo(studentid, signature);
            request.enqueue(new Callback<PersonInfo>() {
                @Override
                public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<PersonInfo> call, Throwable t) {
                    Log.e("NetworkHelper", t.getMessage() == null ? NO_MSG : t.getMessage());
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Reverses an order. isFreesale chooses returnFreesale instead of returnSale, and both calls
     * take the same arguments and the same single signature.
     */
    public static void getRepayment(boolean isFreesale, String authType, int prng,
                                    String studentId, String orderid, final RequestCallback<RequestStatus> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            // Six pairs in the order prng, studentid, subscriberid, authtype, orderid, imeihash.
            // The one signature computed from them is sent to whichever endpoint is chosen.
            String signatureKey = "prng=" + prng
                    + "&studentid=" + studentId
                    + "&subscriberid=" + id
                    + "&authtype=" + authType
                    + "&orderid=" + orderid
                    + "&imeihash=" + hash;

            String signature = ContextKeeper.generateSignature(signatureKey);

            // The returnSale call is always created first and is dropped, without being enqueued,
            // when isFreesale is true.
            Call<RequestStatus> request = ContextKeeper.getNetwork().returnSale(prng, studentId, id, authType, orderid, hash, signature);


            if (isFreesale) {
                request = ContextKeeper.getNetwork().returnFreesale(prng, studentId, id, authType, orderid, hash, signature);
            }
            request.enqueue(new Callback<RequestStatus>() {
                @Override
                public void onResponse(Call<RequestStatus> call, Response<RequestStatus> response) {
                    if (response.isSuccess() && (response.body() != null)) {

                        // Requires an exact match: the status must equal "success", so "Success"
                        // or "success " go to onError. Because the literal is the receiver, a null
                        // status makes compareTo throw.
                        if ("success".compareTo(response.body().getStatus()) == 0) {
                            callback.onSuccess(response.body());
                        } else {
                            callback.onError(response.body().getStatus());
                        }
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<RequestStatus> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Fetches a freesale report for a type and a date. The signed order is date, imeihash,
     * authtype, subscriberid, type.
     */
    public static void getFreesaleReport(String type, String date, String authType, final RequestCallback<ReportList> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "date=" + date + "&imeihash=" + hash
                    + "&authtype=" + authType + "&subscriberid=" + id + "&type=" + type;
            String signature = ContextKeeper.generateSignature(signatureKey);

            // The request arguments start with the subscriber ID and follow RestfulHelper's order,
            // not the signed order.
            Call<ReportList> request = ContextKeeper.getNetwork().getFreesaleReport(id, type, date, authType, hash, signature);
            request.enqueue(new Callback<ReportList>() {
                @Override
                public void onResponse(Call<ReportList> call, Response<ReportList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<ReportList> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Works like getFreesaleReport without authtype. The signed text is date, imeihash,
     * subscriberid, type, while the request takes date, hash, subscriber ID, type.
     */
    public static void getArticlesSaleReport(String type, String date, final RequestCallback<ReportList> callback) {
        try {
            String hash = ContextKeeper.getSettings().getImeiHash();
            String id = ContextKeeper.getSettings().getSubscriberID();

            String signatureKey = "date=" + date + "&imeihash=" + hash
                    + "&subscriberid=" + id + "&type=" + type;

            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<ReportList> request = ContextKeeper.getNetwork().getArticlesSaleReport(date, hash, id, type, signature);
            request.enqueue(new Callback<ReportList>() {
                @Override
                public void onResponse(Call<ReportList> call, Response<ReportList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<ReportList> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Looks up a single freesale order by its numeric ID, signed over subscriberid, orderid,
     * imeihash.
     */
    public static void getFreesaleInfo(int orderid, final RequestCallback<SaleInfo> callback) {
        try {
            // The stored subscriber ID is parsed to int. A null or non-numeric value throws
            // NumberFormatException before any request is made, and the catch reports it through
            // onError. A stored "0042" is both signed and sent as 42.
            int id = Integer.parseInt(ContextKeeper.getSettings().getSubscriberID());
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "subscriberid=" + id
                    + "&orderid=" + orderid
                    + "&imeihash=" + hash;
            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<SaleInfo> request = ContextKeeper.getNetwork().getFreesaleInfo(id, orderid, hash, signature);
            request.enqueue(new Callback<SaleInfo>() {
                @Override
                public void onResponse(Call<SaleInfo> call, Response<SaleInfo> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<SaleInfo> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Lists addressees for the stored subscriber, signed over imeihash and then subscriberid, and
     * passes the list on without inspecting it.
     */
    public static void getOrganizationAddressees(final RequestCallback<AddresseesList> callback) {
        try {
            String hash = ContextKeeper.getSettings().getImeiHash();
            String id = ContextKeeper.getSettings().getSubscriberID();

            String signatureKey = "imeihash=" + hash
                    + "&subscriberid=" + id;
            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<AddresseesList> request = ContextKeeper.getNetwork().getOrganizationAddresses(hash, id, signature);
            request.enqueue(new Callback<AddresseesList>() {
                @Override
                public void onResponse(Call<AddresseesList> call, Response<AddresseesList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<AddresseesList> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Sends a push message to the given users. Title and message go into the signed text exactly
     * as passed in, together with the app type and an optional command.
     */
    public static void sendPush(String users, String title, String msg, int appType, String cmd, final RequestCallback<RequestStatus> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            // The pair order is subscriberid, users, title, message, apptype, imeihash. The
            // parameter msg is signed under the key message, and appType 3 appears as apptype=3.
            String signatureKey = "subscriberid=" + id +
                    "&users=" + users + "&title=" + title
                    + "&message=" + msg + "&apptype=" + Integer.toString(appType) + "&imeihash=" + hash;

            // cmd is optional. When it is null no cmd pair is added to the signed text, yet null
            // is still passed on to RestfulHelper.sendPush below.
            if (cmd != null) {
                signatureKey += "&cmd=" + cmd;
            }
            // The full key text, including user list, title and message, goes to the debug log.
            Log.d("send", signatureKey);
            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<RequestStatus> request = ContextKeeper.getNetwork().
                    sendPush(id, users, title, msg, appType, cmd, hash, signature);

            request.enqueue(new Callback<RequestStatus>() {
                @Override
                public void onResponse(Call<RequestStatus> call, Response<RequestStatus> response) {
                    if (response.isSuccess() && (response.body() != null)) {

                        // Requires an exact "success" status, as in getRepayment; any other status
                        // text is passed to onError.
                        if ("success".compareTo(response.body().getStatus()) == 0) {
                            callback.onSuccess(response.body());
                        } else {
                            callback.onError(response.body().getStatus());
                        }
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<RequestStatus> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Unlike most methods here, this one takes the subscriber ID from the caller instead of
     * settings. It is signed over date, imeihash, subscriberid.
     */
    public static void getNondeliveredNotifications(String date, String id, final RequestCallback<NotificationList> callback) {
        try {
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "date=" + date + "&imeihash=" + hash + "&subscriberid=" + id;
            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<NotificationList> request = ContextKeeper.getNetwork().getNondeliveredNotifications(date, hash, id, signature);
            request.enqueue(new Callback<NotificationList>() {
                @Override
                public void onResponse(Call<NotificationList> call, Response<NotificationList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<NotificationList> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Fetches notification history with optional filters. The base pairs imeihash and subscriberid
     * are always signed.
     */
    public static void getNotificationHistory(Integer count, String startDate, String endDate, final RequestCallback<NotificationList> callback) {
        try {
            String hash = ContextKeeper.getSettings().getImeiHash();
            String id = ContextKeeper.getSettings().getSubscriberID();

            String signatureKey = "imeihash=" + hash + "&subscriberid=" + id;

            // count is added only when it is non-null; for example, 20 appends &count=20.
            if (count != null) {
                signatureKey += "&count=" + count.toString();
            }

            // Dates are signed only as a pair. If only one of startDate and endDate is given,
            // neither is signed, but both values are still passed to the request below.
            if (startDate != null && endDate != null) {
                signatureKey += "&startdate=" + startDate + "&enddate=" + endDate;
            }

            String signature = ContextKeeper.generateSignature(signatureKey);

            // The argument order here is count, endDate, hash, startDate, subscriber ID,
            // signature, which differs from the signed order.
            Call<NotificationList> request = ContextKeeper.getNetwork().
                    getNotificationHistory(count, endDate, hash, startDate, id, signature);
            request.enqueue(new Callback<NotificationList>() {
                @Override
                public void onResponse(Call<NotificationList> call, Response<NotificationList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<NotificationList> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Signed over the single pair subscriberid=<id> for an ID the caller supplies. No IMEI hash is
     * read or sent.
     */
    public static void getSubscriberInfo(String id, final RequestCallback<PersonInfo> callback) {
        try {
            String signatureKey = "subscriberid=" + id;
            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<PersonInfo> request = ContextKeeper.getNetwork().getSubscriberInfo(id, signature);
            request.enqueue(new Callback<PersonInfo>() {
                @Override
                public void onResponse(Call<PersonInfo> call, Response<PersonInfo> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<PersonInfo> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Fetches the menu for the student in settings, signed over studentid, subscriberid, imeihash.
     * Here the local id holds the student ID, whereas in most other methods id is the subscriber
     * ID.
     */
    public static void getStudentMenu(final RequestCallback<ArticleList> callback) {
        try {
            String id = ContextKeeper.getSettings().getStudentId();
            String subId = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "studentid=" + id +
                    "&subscriberid=" + subId +
                    "&imeihash=" + hash;

            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<ArticleList> request = ContextKeeper.getNetwork().
                    getStudentMenu(id, subId, hash, signature);
            request.enqueue(new Callback<ArticleList>() {
                @Override
                public void onResponse(Call<ArticleList> call, Response<ArticleList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<ArticleList> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Fetches the subscriber's menu, signed over subscriberid and then imeihash.
     */
    public static void getMenu(final RequestCallback<ArticleList> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "subscriberid=" + id
                    + "&imeihash=" + hash;

            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<ArticleList> request = ContextKeeper.getNetwork().getMenu(id, hash, signature);
            request.enqueue(new Callback<ArticleList>() {
                @Override
                public void onResponse(Call<ArticleList> call, Response<ArticleList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<ArticleList> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Sends the update list as the request body. Only subscriberid and imeihash are signed, so the
     * body's contents are not part of the signed text.
     */
    public static void updateMenu(ArticleUpdateList requestBody, final RequestCallback<ArticleUpdateResponse> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "subscriberid=" + id
                    + "&imeihash=" + hash;

            String signature = ContextKeeper.generateSignature(signatureKey);

            // requestBody comes after the signature in RestfulHelper's parameter list.
            Call<ArticleUpdateResponse> request = ContextKeeper.getNetwork().
                    updateMenu(id, hash, signature, requestBody);
            request.enqueue(new Callback<ArticleUpdateResponse>() {
                @Override
                public void onResponse(Call<ArticleUpdateResponse> call, Response<ArticleUpdateResponse> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<ArticleUpdateResponse> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Sends new menu items as the request body. Signing follows updateMenu: only subscriberid and
     * imeihash, not the items.
     */
    public static void addMenuItem(ArticleAddItemList requestBody, final RequestCallback<ArticleAddItemResponse> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "subscriberid=" + id
                    + "&imeihash=" + hash;

            String signature = ContextKeeper.generateSignature(signatureKey);


            Call<ArticleAddItemResponse> request = ContextKeeper.getNetwork().addMenuItem(id, hash, signature, requestBody);
            request.enqueue(new Callback<ArticleAddItemResponse>() {
                @Override
                public void onResponse(Call<ArticleAddItemResponse> call, Response<ArticleAddItemResponse> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<ArticleAddItemResponse> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Sends a verifySale request for one article and one student, signed over articleid, imeihash,
     * studentid, subscriberid. The parsed SaleInfo is passed on without any status check.
     */
    public static void verifySale(String articleId, String studentId, final RequestCallback<SaleInfo> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "articleid=" + articleId +
                    "&imeihash=" + hash +
                    "&studentid=" + studentId +
                    "&subscriberid=" + id;

            String signature = ContextKeeper.generateSignature(signatureKey);

            Call<SaleInfo> request = ContextKeeper.getNetwork().
                    verifySale(articleId, hash, studentId, id, signature);
            request.enqueue(new Callback<SaleInfo>() {
                @Override
                public void onResponse(Call<SaleInfo> call, Response<SaleInfo> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<SaleInfo> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Writes a sale, signed over articleid, prng, imeihash, studentid, authtype, subscriberid.
     * Unlike performFreesale, any 2xx body goes to onSuccess without a status check.
     */
    public static void writeSale(int prng, String articleId, String studentId, String authType, final RequestCallback<SaleWrite> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "articleid=" + articleId +
                    "&prng=" + prng +
                    "&imeihash=" + hash +
                    "&studentid=" + studentId +
                    "&authtype=" + authType +
                    "&subscriberid=" + id;

            String signature = ContextKeeper.generateSignature(signatureKey);

            // The request takes prng between studentId and the subscriber ID, not in its signed
            // position.
            Call<SaleWrite> request = ContextKeeper.getNetwork().
                    writeSale(articleId, hash, studentId, prng, id, authType, signature);
            request.enqueue(new Callback<SaleWrite>() {
                @Override
                public void onResponse(Call<SaleWrite> call, Response<SaleWrite> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<SaleWrite> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Lists the children linked to the stored subscriber, signed over imeihash and then
     * subscriberid.
     */
    public static void getChildrenList(final RequestCallback<ChildrenList> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "imeihash=" + hash + "&subscriberid=" + id;

            String signature = ContextKeeper.generateSignature(signatureKey);
            Call<ChildrenList> request = ContextKeeper.getNetwork().getChildrenList(hash, id, signature);
            request.enqueue(new Callback<ChildrenList>() {
                @Override
                public void onResponse(Call<ChildrenList> call, Response<ChildrenList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<ChildrenList> call, Throwable t) {
                    callback.onError(t.getMessage());

                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Fetches the sale list for one child of the stored subscriber. It follows the same optional
     * count and paired-date rules as getNotificationHistory.
     */
    public static void getChildSaleList(int studentId, String startDate, String endDate,
                                        Integer count, final RequestCallback<ChildSaleList> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            // studentId is an int, so 7 is signed as studentid=7, after imeihash and subscriberid.
            String signatureKey = "imeihash=" + hash + "&subscriberid=" + id + "&studentid=" + Integer.toString(studentId);

            if (count != null) {
                // count was checked for null just above, so unboxing it for Integer.toString
                // cannot throw.
                signatureKey += "&count=" + Integer.toString(count);
            }

            // As elsewhere, the dates are signed only when both are present, though both are
            // always passed to the request.
            if (startDate != null && endDate != null) {
                signatureKey += "&startdate=" + startDate + "&enddate=" + endDate;
            }

            String signature = ContextKeeper.generateSignature(signatureKey);
            Call<ChildSaleList> request = ContextKeeper.getNetwork()
                    .getChildSaleList(hash, id, studentId, count, startDate, endDate, signature);
            request.enqueue(new Callback<ChildSaleList>() {
                @Override
                public void onResponse(Call<ChildSaleList> call, Response<ChildSaleList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));

                    }
                }

                @Override
                public void onFailure(Call<ChildSaleList> call, Throwable t) {
                    callback.onError(t.getMessage());

                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Opens one sale by order ID for the stored subscriber, signed over imeihash, subscriberid,
     * orderid.
     */
    public static void viewSale(int orderId, final RequestCallback<SaleInfo> callback) {
        try {
            String id = ContextKeeper.getSettings().getSubscriberID();
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "imeihash=" + hash + "&subscriberid=" + id + "&orderid=" + Integer.toString(orderId);

            String signature = ContextKeeper.generateSignature(signatureKey);
            Call<SaleInfo> request = ContextKeeper.getNetwork()
                    .viewSale(hash, id, orderId, signature);
            request.enqueue(new Callback<SaleInfo>() {
                @Override
                public void onResponse(Call<SaleInfo> call, Response<SaleInfo> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<SaleInfo> call, Throwable t) {
                    callback.onError(t.getMessage());

                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Student-side counterpart of getChildSaleList. No subscriber ID is read, so the signed text
     * begins with imeihash and then studentid.
     */
    public static void getStudentSaleList(int studentId, String startDate, String endDate,
                                          Integer count, final RequestCallback<ChildSaleList> callback) {
        try {
            String hash = ContextKeeper.getSettings().getImeiHash();

            // Optional count and dates are added after these two pairs, under the same rules as in
            // getChildSaleList.
            String signatureKey = "imeihash=" + hash + "&studentid=" + Integer.toString(studentId);

            if (count != null) {
                signatureKey += "&count=" + Integer.toString(count);
            }

            if (startDate != null && endDate != null) {
                signatureKey += "&startdate=" + startDate + "&enddate=" + endDate;
            }


            String signature = ContextKeeper.generateSignature(signatureKey);
            Call<ChildSaleList> request = ContextKeeper.getNetwork()
                    .getStudentSaleList(hash, studentId, count, startDate, endDate, signature);
            request.enqueue(new Callback<ChildSaleList>() {
                @Override
                public void onResponse(Call<ChildSaleList> call, Response<ChildSaleList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));

                    }
                }

                @Override
                public void onFailure(Call<ChildSaleList> call, Throwable t) {
                    callback.onError(t.getMessage());

                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Views one sale for a given student. It is signed over imeihash, studentid, orderid, with no
     * subscriber ID.
     */
    public static void viewStudentSale(int studentId, int orderId, final RequestCallback<SaleInfo> callback) {
        try {

            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "imeihash=" + hash + "&studentid=" + studentId + "&orderid=" + Integer.toString(orderId);

            String signature = ContextKeeper.generateSignature(signatureKey);
            Call<SaleInfo> request = ContextKeeper.getNetwork()
                    .viewStudentSale(hash, studentId, orderId, signature);
            request.enqueue(new Callback<SaleInfo>() {
                @Override
                public void onResponse(Call<SaleInfo> call, Response<SaleInfo> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<SaleInfo> call, Throwable t) {
                    callback.onError(t.getMessage());

                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Fetches a student's avatar. The stored subscriber ID is parsed into an Integer, so a
     * non-numeric value reaches onError through the catch before any request is made.
     */
    public static void getStudentAvatar(int studentId, final RequestCallback<Avatar> callback) {
        try {

            String hash = ContextKeeper.getSettings().getImeiHash();
            Integer subId = Integer.parseInt(ContextKeeper.getSettings().getSubscriberID());
            // Concatenating the Integer writes its decimal value, so a stored "0042" is signed as
            // subscriberid=42, the same value that is sent.
            String signatureKey = "imeihash=" + hash + "&subscriberid=" + subId + "&studentid=" + studentId;

            String signature = ContextKeeper.generateSignature(signatureKey);
            Call<Avatar> request = ContextKeeper.getNetwork()
                    .getStudentAvatar(hash, subId, studentId, signature);
            request.enqueue(new Callback<Avatar>() {
                @Override
                public void onResponse(Call<Avatar> call, Response<Avatar> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<Avatar> call, Throwable t) {
                    callback.onError(t.getMessage());

                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Fetches notification history for a student and app type the caller supplies. The apptype
     * pair is always signed; count and the date pair are added under the same rules as
     * getNotificationHistory.
     */
    public static void getStudentNotificationHistory(int apptype, String studentId, Integer count,
                                                     String startDate, String endDate, final RequestCallback<NotificationList> callback) {
        try {
            String hash = ContextKeeper.getSettings().getImeiHash();

            String signatureKey = "imeihash=" + hash +
                    "&studentid=" + studentId + "&apptype=" + Integer.toString(apptype);

            if (count != null) {
                signatureKey += "&count=" + count.toString();
            }

            if (startDate != null && endDate != null) {
                signatureKey += "&startdate=" + startDate + "&enddate=" + endDate;
            }

            String signature = ContextKeeper.generateSignature(signatureKey);

            // The request takes count and both dates first, and hash, studentId and apptype after
            // them.
            Call<NotificationList> request = ContextKeeper.getNetwork().
                    getStudentNotificationHistory(count, startDate, endDate, hash, studentId, apptype, signature);
            request.enqueue(new Callback<NotificationList>() {
                @Override
                public void onResponse(Call<NotificationList> call, Response<NotificationList> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<NotificationList> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * Asks for the subscriber's shift state. It signs the same two pairs as shiftOpen, imeihash
     * and subscriberid, and differs only in the RestfulHelper method it calls.
     */
    public static void shiftCheck(final RequestCallback<Shift> callback) {
        try {

            String hash = ContextKeeper.getSettings().getImeiHash();
            // Parsed to int as in getFreesaleInfo. A stored ID that is missing or not numeric ends
            // in onError with the NumberFormatException message.
            int subId = Integer.parseInt(ContextKeeper.getSettings().getSubscriberID());
            String signatureKey = "imeihash=" + hash + "&subscriberid=" + subId;

            String signature = ContextKeeper.generateSignature(signatureKey);
            Call<Shift> request = ContextKeeper.getNetwork()
                    .shiftCheck(hash, subId, signature);
            request.enqueue(new Callback<Shift>() {
                @Override
                public void onResponse(Call<Shift> call, Response<Shift> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<Shift> call, Throwable t) {
                    callback.onError(t.getMessage());

                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }

        }
    }

    /**
     * Sends shiftOpen with the same signed text as shiftCheck, so the signature alone does not
     * tell the two requests apart.
     */
    public static void shiftOpen(final RequestCallback<Shift> callback) {
        try {

            String hash = ContextKeeper.getSettings().getImeiHash();
            int subId = Integer.parseInt(ContextKeeper.getSettings().getSubscriberID());
            String signatureKey = "imeihash=" + hash + "&subscriberid=" + subId;

            String signature = ContextKeeper.generateSignature(signatureKey);
            Call<Shift> request = ContextKeeper.getNetwork()
                    .shiftOpen(hash, subId, signature);
            request.enqueue(new Callback<Shift>() {
                @Override
                public void onResponse(Call<Shift> call, Response<Shift> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<Shift> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }
        }
    }

    /**
     * Closes the given shift. shiftid is signed between imeihash and subscriberid, for example
     * imeihash=H&shiftid=12&subscriberid=42.
     */
    public static void shiftClose(int shiftId, final RequestCallback<Shift> callback) {
        try {

            String hash = ContextKeeper.getSettings().getImeiHash();
            int subId = Integer.parseInt(ContextKeeper.getSettings().getSubscriberID());
            String signatureKey = "imeihash=" + hash + "&shiftid=" + shiftId + "&subscriberid=" + subId;

            String signature = ContextKeeper.generateSignature(signatureKey);
            // The request takes the subscriber ID before shiftId, the reverse of their order in
            // the signed text.
            Call<Shift> request = ContextKeeper.getNetwork()
                    .shiftClose(hash, subId, shiftId, signature);
            request.enqueue(new Callback<Shift>() {
                @Override
                public void onResponse(Call<Shift> call, Response<Shift> response) {
                    if (response.isSuccess() && (response.body() != null)) {
                        callback.onSuccess(response.body());
                    } else {
                        callback.onError(getErrorMessage(response.errorBody()));
                    }
                }

                @Override
                public void onFailure(Call<Shift> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });
        } catch (Exception e) {
            if (e.getMessage() == null) {
                Log.e("NetworkHelper", NO_MSG);
                callback.onError(NO_MSG);
            } else {
                Log.e("NetworkHelper", e.getMessage());
                callback.onError(e.getMessage());
            }
        }
    }
}
