package com.core.base.utils.api;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.core.base.utils.auth.UserAuth;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.TlsVersion;

/**
 * Singleton HTTP client for the chat service API. Every endpoint method builds a host-relative URL
 * from buildBaseUrl() and hands it to doWebRequest or doMultipartWebRequest, which prepend the
 * scheme.
 */
public class Api {

    private static Api mInstance;
    public static final String APP_VERSION = "version";
    private static final String TAG = "api";
    private static final String BASE_RELEASE_URL = "chat-service.example/api";
    private static final String BASE_DEBUG_URL = "chat-service-dev.example/api";
    // Points the client at another host, e.g. -Drenroria.api.host=localhost:8443/api
    private static final String API_HOST_PROPERTY = "renroria.api.host";
    private static final String GET = "GET";
    private static final String POST = "POST";
    private static final String DELETE = "DELETE";
    private static final String PUT = "PUT";
    private static final String SOURCE = "source";
    private static final String ANDROID = "android";
    private static final String API_TOKEN = "api_token";
    private static final String API_VERSION = "api_version";
    private static final String CURRENT_API_VERSION = "v1";
    private static final String FB_LOGIN = "auth/fblogin";
    private static final String CONVERSATIONS = "conversations";
    private static final String CONTACT_LIST = "friends/contact-list";
    private static final String UNBLOCK_USER = "user/unblock";
    private static final String BLOCK_USER = "user/block";
    private static final String REJECT_FRIEND_REQUEST = "friends/reject";
    private static final String APPROVE_FRIEND_REQUEST = "friends/approve";
    private static final String SEND_FRIEND_REQUEST = "friends/request";
    private static final String GET_FRIENDS_LIST = "friends";
    private static final String SEARCH_FRIENDS = "friends/search";
    private static final String NEW_CONVERSATION = "conversations/create";
    private static final String CREATE_AUDIO_MESSAGE = "messages/create";
    private static final String GET_AUDIO_MESSAGES = "messages";
    private static final String GET_AUDIO_MESSAGE_FILE = "message";
    private static final String REGISTER_DEVICE = "auth/register-device";
    private static final String PROTOCOL_HTTP = "http";
    private static final String PROTOCOL_HTTPS = "https";
    private static final String CHANGE_MESSAGE_STATUS = "messages/message-state";
    private static final String SAVE_PROFILE_INFO = "profile/save";
    private static final String SAVE_SETTINGS = "settings/save";
    private static final String GET_USERS = "users/get";
    private static final String GET_USER = "user";
    private static final String GET_MESSAGE = "message";
    private static final String SAVE_USER_NAME = "profile/save-username";
    private static final String SETTINGS = "settings";
    private static final String UPDATE_GROUP = "conversations/edit-group";
    private static final String ADD_MEMBERS_IN_GROUP = "conversations/add-members";
    private static final String LEAVE_GROUP = "conversations/leave-group";
    private static final String DELETE_GROUP = "conversations/delete-group";
    private static final String MUTE_GROUP = "conversations/mute-group";
    private static final String SAVE_FB_FRIENDS = "friends/fb-friends";
    private static final String PEOPLE_SUGGESTIONS = "friends/suggestions";
    private static final String REMOVE_SUGGESTION = "friends/remove-suggestion";
    private static final String GET_BLOCKED_USERS = "user/blocked-users";
    private static final String PHONE_LOGIN = "auth/phonelogin";
    private static final String PHONE_VALIDATION = "profile/validate-phone";
    private static final String SETUP_ACCOUNT = "auth/setup-account";
    private static final String USER_SAVE_LOCATION = "user/location";
    private static final String GET_UNLOCKED_ITEMS = "user/unlocked-items";
    private static final String SAVE_PURCHASES = "user/purchases";


    /**
     * The instance is created lazily without synchronization, so two threads calling this at the
     * same time can each create one. Only the last assignment is kept.
     */
    public static Api getInstance() {
        if(mInstance == null)
            mInstance = new Api();

        return mInstance;
    }

    /**
     * Every request built by doWebRequest and doMultipartWebRequest sends this fixed basic auth
     * header. The per-user session goes separately as the user_token parameter.
     */
    private String getAuth() {
        return Credentials.basic("developer", "API_PASSWORD");
    }

    private Api() {

    }

    private AppCallsListener mAppCallsListener;

    public void setAppCallsListener(AppCallsListener appCallsListener) {
        mAppCallsListener = appCallsListener;
    }

    /**
     * Parameters sent with every request: source=android, user_token when authenticated, then the
     * listener's extras. The listener's extras are added last, so they overwrite source or
     * user_token if they use the same keys.
     */
    private HashMap<String, String> getBaseParams() {

        HashMap<String, String> params = new HashMap<>();

        params.put(SOURCE, ANDROID);

        if(UserAuth.getInstance().isAuthenticated())
            params.put("user_token", UserAuth.getInstance().getToken());

        if(mAppCallsListener != null)
            params.putAll(mAppCallsListener.getApiCallBaseParams());

        return params;
    }

    /**
     * The result has no scheme and ends with a slash, for example "chat-service.example/api/v1/".
     * Endpoint paths are appended directly, and the scheme is added later by the request methods.
     * BASE_DEBUG_URL is not used here.
     */
    private String buildBaseUrl() {
        return System.getProperty(API_HOST_PROPERTY, BASE_RELEASE_URL) + "/" + CURRENT_API_VERSION + "/";
    }

    /**
     * Caller params are merged after the base params, so a caller key replaces a base key of the
     * same name. HashMap order is unspecified, so form field order is not stable. A null params
     * map sends only the base params.
     */
    private RequestBody generateRequestBody(HashMap<String, String> params) {
        FormBody.Builder formBuilder = new FormBody.Builder();

        HashMap<String, String> allParams = new HashMap<>();

        allParams.putAll(getBaseParams());

        if(params != null)
            allParams.putAll(params);

        // FormBody encodes the keys and values itself, as generateUrlWithParams does for the GET
        // path.
        for(String key : allParams.keySet()) {
            formBuilder.add(key, allParams.get(key));
        }
        Log.d("api params", paramsAsString(allParams));
        return formBuilder.build();
    }

    /**
     * Returns "" for a null or empty URL. The caller would then pass "" to Request.Builder.url.
     * Base params are merged in here, so a map that already contains them is just overwritten with
     * the same values.
     */
    private String generateUrlWithParams(String url, HashMap<String, String> params) {
        if(url == null || url.isEmpty())
            return "";

        String urlWithRequestKey = url + "?";

        HashMap<String, String> allParams = new HashMap<>();

        allParams.putAll(getBaseParams());

        if(params != null)
            allParams.putAll(params);

        // Keys and values are URL-encoded, and the query always ends with a trailing "&".
        // Example: {a:1, b:2} gives "url?a=1&b=2&" in either key order. A null value becomes the
        // text "null".
        for(String key : allParams.keySet()) {
            urlWithRequestKey = urlWithRequestKey.concat(Uri.encode(key).concat("=").concat(Uri.encode(allParams.get(key))).concat("&"));
        }
        Log.d("api params", paramsAsString(allParams));
        return urlWithRequestKey;

    }

    /**
     * Like generateUrlWithParams but without the base params. A null map leaves just "url?".
     */
    private String appendQueryParams(String url, HashMap<String, String> params) {
        String urlWithParams = url + "?";
        if(params != null) {
            for(String key : params.keySet()) {
                urlWithParams = urlWithParams.concat(key.concat("=").concat(params.get(key)).concat("&"));
            }
        }
        return urlWithParams;
    }

    /**
     * Builds a log-only rendering such as "{source:android, user_token:***, }". The trailing ", "
     * is kept.
     */
    private String paramsAsString(HashMap<String, String> params) {
        String paramsStr = "{";
        if(params != null) {
            for(String key : params.keySet()) {
                // the session token is kept out of the logs
                String value = "user_token".equals(key) ? "***" : params.get(key);
                paramsStr = paramsStr.concat(key).concat(":").concat(value).concat(", ");
            }
        }
        paramsStr += "}";

        return paramsStr;
    }

    /**
     * Sends the request asynchronously on OkHttp's dispatcher thread. The callback therefore runs
     * off the main thread, and the string result reaches it only on a 2xx response with a body.
     */
    private void doWebRequest(String urlProtocol, String requestType, String url, HashMap<String, String> params, GenericCallback<String> callback) {

        String requestActualUrl = "";
        final GenericCallback<Response> apiCallback = generateApiCallback(callback);
        Log.d("api call url", url);

        OkHttpClient client;

        // Any protocol value other than PROTOCOL_HTTPS falls through to plain HTTP with a default
        // client.
        switch (urlProtocol) {
            case PROTOCOL_HTTPS:
                requestActualUrl = "https://" + url;

                // Allows only TLS 1.2 with these three AES-128-GCM suites. A server that offers
                // none of them fails the handshake, and the error reaches onFailure.
                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .cipherSuites(
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                        .build();

                // A new client, with its own connection pool, is built for every call, so
                // connections are not reused across requests.
                client = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(spec))
                        .build();
                break;
            case PROTOCOL_HTTP:
            default:
                requestActualUrl = "http://" + url;
                client = new OkHttpClient();
                break;
        }

        Request.Builder request = new Request.Builder();

        // Appending basic auth credentials in headers
        request.header("Authorization", getAuth());

        // POST, PUT and DELETE send params as a form body. GET puts them in the query string
        // instead. An unknown requestType never sets a URL, and request.build() below then throws.
        switch (requestType) {
            case POST:
                request.url(requestActualUrl);

                request.post(generateRequestBody(params));
                break;
            case PUT:
                request.url(requestActualUrl);

                request.put(generateRequestBody(params));
                break;
            case DELETE:

                request.url(requestActualUrl);

                request.delete(generateRequestBody(params));
                break;
            case GET:
                // This reassigns the url parameter, so the earlier log line shows the URL without
                // the scheme or query.
                url = generateUrlWithParams(requestActualUrl, params);

                request.url(url);

                request.get();
                break;
            default:
                break;
        }

        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                apiCallback.failure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                apiCallback.success(response);
            }
        });
    }

    /**
     * Multipart variant of doWebRequest. Params must not be null, because putAll below would
     * throw. The file part is added only when the file, its name and its key are all present.
     */
    private void doMultipartWebRequest(String urlProtocol, String requestType, File attachmentFile, String attachFileName, String attachFileKey, String url, HashMap<String, String> params, final GenericCallback<String> callback) {

        String requestActualUrl = "";

        final GenericCallback<Response> apiCallback = generateApiCallback(callback);
        Log.d("api call url", url);

        OkHttpClient client;

        switch (urlProtocol) {
            case PROTOCOL_HTTPS:
                requestActualUrl = "https://" + url;

                ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .cipherSuites(
                                CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                                CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256)
                        .build();

                client = new OkHttpClient.Builder().connectionSpecs(Collections.singletonList(spec))
                        .build();
                break;
            case PROTOCOL_HTTP:
            default:
                requestActualUrl = "http://" + url;
                client = new OkHttpClient();
                break;
        }

        HashMap<String, String> requestKeyParams = new HashMap<>();

        requestKeyParams.putAll(getBaseParams());
        // Caller params override base params of the same key.
        requestKeyParams.putAll(params);
        // initialize multi part builder
        MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();

        multiPartBuilder.setType(MultipartBody.FORM);

        for(String param : requestKeyParams.keySet()) {
            multiPartBuilder.addFormDataPart(param, requestKeyParams.get(param));
        }

        // If any of the file, name or key is missing or empty, the request is sent without a file
        // part rather than failing.
        if(attachmentFile != null && attachFileName != null && !attachFileName.isEmpty() && attachFileKey != null && !attachFileKey.isEmpty())
            multiPartBuilder.addFormDataPart(attachFileKey, attachFileName, RequestBody.create(MediaType.parse("file"), attachmentFile));

        RequestBody body = multiPartBuilder.build();
        Request request = null;

        // For PUT, DELETE and GET, the params travel in both the multipart body and the query
        // string. An unknown requestType leaves request null, and the callback is then never
        // called.
        switch (requestType) {
            case POST:
                request = new Request.Builder()
                        .url(requestActualUrl)
                        .header("Authorization", getAuth())
                        .post(body)
                        .build();
                break;
            case PUT:
                request = new Request.Builder()
                        .url(generateUrlWithParams(requestActualUrl, requestKeyParams))
                        .header("Authorization", getAuth())
                        .put(body)
                        .build();
                break;
            case DELETE:
                request = new Request.Builder()
                        .url(generateUrlWithParams(requestActualUrl, requestKeyParams))
                        .header("Authorization", getAuth())
                        .delete(body)
                        .build();
                break;
            case GET:
                request = new Request.Builder()
                        .url(generateUrlWithParams(requestActualUrl, requestKeyParams))
                        .header("Authorization", getAuth())
                        .get()
                        .build();
                break;
        }

        if (request != null) {
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    apiCallback.failure(e);
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    apiCallback.success(response);
                }
            });
        }
        Log.d("api params", paramsAsString(requestKeyParams));
    }

    /**
     * Adapts the raw Response into a String callback. A non-2xx response fails with its HTTP
     * message, and a body read error with that error. A 2xx response with no body calls neither
     * success nor failure.
     */
    private GenericCallback<Response> generateApiCallback(final GenericCallback<String> callback) {
        return new GenericCallback<Response>() {
            @Override
            public void success(Response response) {
                if (response.isSuccessful()) {
                    try {
                        ResponseBody body = response.body();
                        if (body != null) {
                            // string() reads the whole body into memory and closes it, so the body
                            // cannot be read again.
                            callback.success(body.string());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        callback.failure(e);
                    }
                } else {
                    callback.failure(new Exception(response.message()));
                }
            }

            @Override
            public void failure(Exception e) {
                callback.failure(e);
            }
        };
    }

    /**
     * Passes the raw Response on so the caller can stream the body. The caller therefore has to
     * read or close it. A null response is dropped silently.
     */
    private GenericCallback<Response> generateApiCallbackByteStream(final GenericCallback<Response> callback) {
        return new GenericCallback<Response>() {
            @Override
            public void success(Response response) {

                if(response != null)
                    callback.success(response);
            }

            @Override
            public void failure(Exception e) {
                callback.failure(e);
            }
        };
    }

    /**
     * This request returns conversation Data
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void getConversations(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + CONVERSATIONS, params, callback);
    }

    /**
     * This request creates new message
     * @param attachFile : audio file
     * @param fileName : audio file name
     * @param fileKey : form field key of the audio file
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void postNewAudioMessage(File attachFile, String fileName, String fileKey, HashMap<String, String> params, GenericCallback<String> callback) {
        doMultipartWebRequest(PROTOCOL_HTTPS, POST, attachFile, fileName, fileKey, buildBaseUrl() + CREATE_AUDIO_MESSAGE, params, callback);
    }

    /**
     * This request register the user device
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void deviceRegister(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + REGISTER_DEVICE, params, callback);
    }

    /**
     * This request returns chat messages data
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void getMessages(HashMap<String, String> params, GenericCallback<String> callback) {
        // params must contain conversation_id, which also stays in the query string. A null params
        // map throws here before the request is made.
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + GET_AUDIO_MESSAGES + "/" + params.get("conversation_id"), params, callback);
    }

    /**
     * This request authenticate the user with facebook
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void facebookLogin(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + FB_LOGIN, params, callback);
    }

    /**
     * This request returns the friends list
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void getFriendsList(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + GET_FRIENDS_LIST,params, callback);
    }

    /**
     * This request creates a new conversation
     * @param attachFile : audio file
     * @param fileName : audio file name
     * @param fileKey : form field key of the audio file
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void postNewConversation(File attachFile, String fileName, String fileKey, HashMap<String, String> params, GenericCallback<String> callback) {
        doMultipartWebRequest(PROTOCOL_HTTPS, POST, attachFile, fileName, fileKey, buildBaseUrl() + NEW_CONVERSATION, params, callback);
    }

    /**
     * This request save the user facebook friends list
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void saveFbFriends(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + SAVE_FB_FRIENDS, params, callback);
    }

    /**
     * This request returns conversation data
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void getConversation(HashMap<String, String> params, GenericCallback<String> callback) {
        // Same pattern as getMessages: conversation_id appears both in the path and in the query.
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + CONVERSATIONS + "/" + params.get("conversation_id"), params, callback);
    }

    /**
     * This request update messages status
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void changeMessagesStatus(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + CHANGE_MESSAGE_STATUS, params, callback);
    }

    /**
     * This request save the user profile information
     * @param params : request extra call params
     * @param attachFile : attachment file
     * @param fileName : attachment file name
     * @param fileKey : form field key of the attachment file
     * @param callback : will get response data when done
     */
    public void saveProfileInfo(HashMap<String, String> params, File attachFile, String fileName, String fileKey, GenericCallback<String> callback) {
        String url = buildBaseUrl() + SAVE_PROFILE_INFO;
        // Falls back to a plain form POST when any attachment argument is null. An empty name or
        // key still goes multipart, and doMultipartWebRequest then skips the file part.
        if(attachFile != null && fileKey != null && fileName != null)
            doMultipartWebRequest(PROTOCOL_HTTPS, POST,attachFile,fileName,fileKey, url , params, callback);
        else
            doWebRequest(PROTOCOL_HTTPS, POST, url, params, callback);
    }

    /**
     * This request returns list of users
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void getUsers(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + GET_USERS, params, callback);
    }

    /**
     * This request returns the user data
     *
     * @param userId       : the user id
     * @param params : request extra call params
     * @param callback     : will get response data when done
     */
    public void getUser(long userId, HashMap<String, String> params, GenericCallback<String> callback) {
        // The user id is passed as a path segment, for example user/42.
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + GET_USER + "/" + String.valueOf(userId), params, callback);
    }

    /**
     * This request returns message data
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void getMessage(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + GET_MESSAGE, params, callback);
    }

    /**
     * This request return list of friends matching specific search word
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void searchFriends(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + SEARCH_FRIENDS, params, callback);
    }

    /**
     * This request save user username
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void saveUsername(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + SAVE_USER_NAME, params, callback);
    }

    /**
     * This request send friend request to another user
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void sendFriendRequest(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + SEND_FRIEND_REQUEST, params, callback);
    }

    /**
     * This request approve friend request from another user
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void approveFriendRequest(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + APPROVE_FRIEND_REQUEST, params, callback);
    }

    /**
     * This request reject friend request from another user
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void rejectFriendRequest(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + REJECT_FRIEND_REQUEST, params, callback);
    }

    /**
     * This request saves user settings
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void saveSettings(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + SAVE_SETTINGS, params, callback);
    }

    /**
     * This request returns user settings
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void getSettings(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + SETTINGS, params, callback);
    }

    /**
     * This request saves Group settings
     * @param params : request extra call params
     * @param conversationId : group conversation id
     * @param attachFile : attachment file
     * @param fileName : attachment file name
     * @param fileKey : form field key of the attachment file
     * @param callback : will get response data when done
     */
    public void saveGroupInfo(HashMap<String, String> params, long conversationId, File attachFile, String fileName, String fileKey, GenericCallback<String> callback) {
        // Always multipart, even with no file, because group fields go as form-data parts. params
        // must not be null.
        doMultipartWebRequest(PROTOCOL_HTTPS, POST, attachFile, fileName, fileKey, buildBaseUrl() + UPDATE_GROUP + "/" + conversationId, params, callback);
    }

    /**
     * This request add more members in a group
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void addMembersInGroup(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + ADD_MEMBERS_IN_GROUP, params, callback);
    }

    /**
     * This request handles leaving group
     * @param groupId : group id
     * @param callback : will get response data when done
     */
    public void leaveGroup(long groupId, GenericCallback<String> callback) {
        // Passing an empty map still sends the base params as the form body.
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + LEAVE_GROUP + "/" + groupId, new HashMap<String, String>(), callback);
    }

    /**
     * This request deletes a group
     * @param groupId : group id
     * @param callback : will get response data when done
     */
    public void deleteGroup(long groupId, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + DELETE_GROUP + "/" + groupId, new HashMap<String, String>(), callback);
    }

    /**
     * This request mute/unmute group
     * @param params : request extra call params
     * @param groupId : group id
     * @param callback : will get response data when done
     */
    public void muteGroup(HashMap<String, String> params, Long groupId, GenericCallback<String> callback) {
        // A null groupId appears in the path as the text "null".
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + MUTE_GROUP + "/" + groupId, params, callback);
    }

    /**
     * This request fetches people suggestions
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void fetchPeopleSuggestions(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + PEOPLE_SUGGESTIONS,params, callback);
    }

    /**
     * This request blocks a user
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void blockUser(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + BLOCK_USER, params, callback);
    }

    /**
     * This request save user Location
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void saveLocation(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + USER_SAVE_LOCATION, params, callback);
    }

    /**
     * This request removes a suggestion
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void removeSuggestion(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + REMOVE_SUGGESTION, params, callback);
    }

    /**
     * This request returns blocked users
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void getBlockedUsers(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + GET_BLOCKED_USERS, params, callback);
    }

    /**
     * This request unblocks a user
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void unblockUser(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + UNBLOCK_USER, params, callback);
    }

    /**
     * This request login by phone number
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void phoneLogin(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + PHONE_LOGIN, params, callback);
    }

    /**
     * This request validates phone number by verification code
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void phoneValidation(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + PHONE_VALIDATION, params, callback);
    }

    /**
     * This request setup a phone account
     * @param params : request extra call params
     * @param attachFile : attachment file
     * @param fileName : attachment file name
     * @param fileKey : form field key of the attachment file
     * @param callback : will get response data when done
     */
    public void setupAccount(HashMap<String, String> params, File attachFile, String fileName, String fileKey, GenericCallback<String> callback) {
        String url = buildBaseUrl() + SETUP_ACCOUNT;
        if(attachFile != null && fileKey != null && fileName != null)
            doMultipartWebRequest(PROTOCOL_HTTPS, POST, attachFile, fileName, fileKey, url, params, callback);
        else
            doWebRequest(PROTOCOL_HTTPS, POST, url, params, callback);
    }

    /**
     * This request returns unlocked items
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void getUnlockedItems(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + GET_UNLOCKED_ITEMS, params, callback);
    }

    /**
     * This request returns message audio file
     * @param params : request extra call params
     * @param callback : will get response byte stream when done
     */
    public void getMessageAudioFile(HashMap<String, String> params, GenericCallback<Response> callback) {
        // Downloads synchronously on a new raw thread, bypassing doWebRequest. The request has no
        // Authorization header and uses a default client without the restricted TLS spec.
        final GenericCallback<Response> apiCallback = generateApiCallbackByteStream(callback);
        OkHttpClient client = new OkHttpClient();

        String requestActualUrl;
        // A non-empty "url" param replaces the default endpoint. That "url" entry is still sent as
        // a query parameter as well. params must not be null, because get() is called on it first.
        if(params.get("url") != null && !params.get("url").isEmpty())
            requestActualUrl = params.get("url");
        else
            requestActualUrl = "https://" + buildBaseUrl() + GET_AUDIO_MESSAGE_FILE;

        final String url;
        // The prefix match includes the trailing slash, so a host such as
        // chat-service.example.other/api does not count as the api host.
        if(requestActualUrl.startsWith("https://" + System.getProperty(API_HOST_PROPERTY, BASE_RELEASE_URL) + "/")) {
            HashMap<String, String> allParams = new HashMap<>();

            // generateUrlWithParams adds the base params again itself, so this merge only fixes
            // which keys are present. Caller keys still win.
            allParams.putAll(getBaseParams());

            if(params != null)
                allParams.putAll(params);

            url = generateUrlWithParams(requestActualUrl, allParams);
        } else {
            // session and base params are only sent to the api host
            url = appendQueryParams(requestActualUrl, params);
        }
        final Request request = new Request.Builder().url(url).get().build();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The response is passed on open and is closed neither here nor in the
                    // wrapper. An IOException is printed and passed to the callback as a failure.
                    Response response = client.newCall(request).execute();
                    if(response != null)
                        apiCallback.success(response);
                    else
                        apiCallback.failure(new Exception("Something went wrong on download audio message file!"));
                } catch (IOException e) {
                    e.printStackTrace();
                    apiCallback.failure(e);
                }
            }
        };

        new Thread(runnable).start();
    }

    /**
     * This request send user contacts
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void sendContactList(HashMap<String, String> params, GenericCallback<String> callback) {
        // Sent as GET, so the contact params go in the query string.
        doWebRequest(PROTOCOL_HTTPS, GET, buildBaseUrl() + CONTACT_LIST, params, callback);
    }

    /**
     * This request send device purchases
     * @param params : request extra call params
     * @param callback : will get response data when done
     */
    public void savePurchases(HashMap<String, String> params, GenericCallback<String> callback) {
        doWebRequest(PROTOCOL_HTTPS, POST, buildBaseUrl() + SAVE_PURCHASES, params, callback);
    }
}
