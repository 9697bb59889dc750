/*
 * Declares the Retrofit calls the app makes. Each returns void and delivers its result
 * asynchronously to the trailing Callback. Most calls post a form-encoded body to the endpoint
 * root. Calls aimed at the remote API choose the server operation through a command field plus
 * positional paramN or named fields. RestClient builds the implementation, so the host each call
 * reaches is the base URL that client was given. Typed callbacks are filled by the Gson converter,
 * while Callback<Response> receives the raw HTTP response unconverted.
 */
package net.drarimex.northrop.rest;

import net.drarimex.northrop.model.CallbackHistoryTable;
import net.drarimex.northrop.model.CallbackLanguages;
import net.drarimex.northrop.model.CallbackServiceTimes;
import net.drarimex.northrop.model.CallbackTranslations;
import net.drarimex.northrop.model.CheckUrlBack;
import net.drarimex.northrop.model.ImmediateCallback;
import net.drarimex.northrop.model.LoginTable;
import net.drarimex.northrop.model.MenuTable;
import net.drarimex.northrop.model.RequestCallback;
import net.drarimex.northrop.model.SSOTable;
import net.drarimex.northrop.model.ServicesTable;
import net.drarimex.northrop.model.ValidatePhoneEmail;
import net.drarimex.northrop.pojos.CreateCallbackResponse;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Query;

public interface ApiService {

    /**
     * Sends email as param1, password as param2 and lang as param3, and leaves out param4 to
     * param6. App version, OS version and device type go in param7 to param9, and company travels
     * as its own named field.
     */
    @FormUrlEncoded
    @POST("/")
    public void checkLogin(@Field("command") String command,
                           @Field("param1") String email,
                           @Field("param2") String password,
                           @Field("param3") String lang,
                           @Field("param7") String mobileAppVersion,
                           @Field("param8") String mobileOsVersion,
                           @Field("param9") String deviceType,
                           @Field("company") String company,
                           Callback<LoginTable> callback);

    /**
     * Uses the same param7 to param9 device fields as checkLogin, but authenticates with a token
     * field and sends lang and servicefamily as param1 and param2. Unlike checkLoginWithToken, it
     * sends no company field.
     */
    @FormUrlEncoded
    @POST("/")
    public void checkLoginSSO(@Field("command") String command,
                              @Field("param1") String lang,
                              @Field("param2") String servicefamily,
                              @Field("token") String token,
                              @Field("param7") String mobileAppVersion,
                              @Field("param8") String mobileOsVersion,
                              @Field("param9") String deviceType,
                              Callback<LoginTable> callback);

    /**
     * Sends the same fields as checkLoginSSO plus a company field, and likewise fills a
     * LoginTable.
     */
    @FormUrlEncoded
    @POST("/")
    public void checkLoginWithToken(@Field("command") String command,
                                    @Field("param1") String lang,
                                    @Field("param2") String servicefamily,
                                    @Field("token") String token,
                                    @Field("param7") String mobileAppVersion,
                                    @Field("param8") String mobileOsVersion,
                                    @Field("param9") String deviceType,
                                    @Field("company") String company,
                                    Callback<LoginTable> callback);

    /**
     * Four positional parameters with no named meaning, so callers must pass them in the order the
     * server expects for the given command.
     */
    @FormUrlEncoded
    @POST("/")
    public void checkUrlBack(@Field("command") String command,
                             @Field("param1") String param1,
                             @Field("param2") String param2,
                             @Field("param3") String param3,
                             @Field("param4") String param4,
                             Callback<CheckUrlBack> callback);

    /**
     * The smallest command call: just the command and one positional parameter, answered with an
     * SSOTable.
     */
    @FormUrlEncoded
    @POST("/")
    public void checkSSO(@Field("command") String command,
                         @Field("param1") String param1,
                         Callback<SSOTable> callback);

    /**
     * A token-authenticated menu request. getDynaMenuDefinition sends the same three fields plus
     * three more, and both fill a MenuTable.
     */
    @FormUrlEncoded
    @POST("/")
    public void getMenuDefinition(@Field("command") String command,
                                  @Field("param1") String param1,
                                  @Field("token") String token,
                                  Callback<MenuTable> callback);

    /**
     * An extended form of getMenuDefinition. The extra param2 to param4 are positional and
     * unnamed, so only the server's handling of the command gives them meaning.
     */
    @FormUrlEncoded
    @POST("/")
    public void getDynaMenuDefinition(@Field("command") String command,
                                      @Field("param1") String param1,
                                      @Field("token") String token,
                                      @Field("param2") String param2,
                                      @Field("param3") String param3,
                                      @Field("param4") String param4,
                                      Callback<MenuTable> callback);

    /**
     * Unlike the menu calls, this one sends param2 alongside param1 before the token, and the
     * response is parsed as a ServicesTable.
     */
    @FormUrlEncoded
    @POST("/")
    public void getServiceDefinitionFallback(@Field("command") String command,
                                             @Field("param1") String param1,
                                             @Field("param2") String param2,
                                             @Field("token") String token,
                                             Callback<ServicesTable> callback);

    /**
     * Carries no command field, so the operation is chosen only by the endpoint of the adapter it
     * was created on. Field names mix R_-prefixed request data, underscore-prefixed routing values
     * and plain contact fields. _phone_number and PhoneNumber are separate fields, and both are
     * sent.
     */
    @FormUrlEncoded
    @POST("/")
    public void immediateCall(@Field("R_CUSTOMER") String customer,
                              @Field("R_SERVICE_FAMILY") String serviceFamily,
                              @Field("R_SERVICE") String service,
                              @Field("R_LANGUAGE") String language,
                              @Field("R_MOBILE") String mobile,
                              @Field("R_MOBILE_OS") String mobileOs,
                              @Field("R_MOBILE_OS_V") String mobileOsVersion,
                              @Field("R_MOBILE_APP_V") String mobileAppVersion,
                              @Field("_resource_group") String resourceGroup,
                              @Field("GVP_ROUTINGPREFIX") String routingPrefix,
                              @Field("_phone_number") String _phone_number,
                              @Field("PhoneNumber") String phoneNumber,
                              @Field("EmailAddress") String emailAddress,
                              @Field("subject") String subject,
                              @Field("R_LOCATION") String location,
                              Callback<ImmediateCallback> callback);

    /**
     * Follows the checkLogin layout for param1, param2, param7 and param8, but param9 carries a
     * provider value instead of a device type.
     */
    @FormUrlEncoded
    @POST("/")
    public void validePhoneEmail(@Field("command") String command,
                                 @Field("param1") String email,
                                 @Field("param2") String phoneNumber,
                                 @Field("param7") String mobileAppVersion,
                                 @Field("param8") String mobileOsVersion,
                                 @Field("param9") String provider,
                                 Callback<ValidatePhoneEmail> callback);

    /**
     * Uses named version and deviceType fields rather than paramN. The response body must hold a
     * JSON boolean for the Gson converter to fill Callback<Boolean>.
     */
    @FormUrlEncoded
    @POST("/")
    public void checkForUpdate(@Field("command") String command,
                               @Field("version") String version,
                               @Field("deviceType") String deviceType,
                               Callback<Boolean> callback);

    /**
     * Shares the R_ fields and contact fields of immediateCall. It adds _customer_number,
     * _desired_time and _agent_preview_data, and drops _phone_number and R_LOCATION. Like
     * immediateCall, it has no command field.
     */
    @FormUrlEncoded
    @POST("/")
    public void scheduleCallback(@Field("R_CUSTOMER") String customer,
                                 @Field("R_SERVICE_FAMILY") String serviceFamily,
                                 @Field("R_SERVICE") String service,
                                 @Field("R_LANGUAGE") String language,
                                 @Field("R_MOBILE") String mobile,
                                 @Field("R_MOBILE_OS") String mobileOs,
                                 @Field("R_MOBILE_OS_V") String mobileOsVersion,
                                 @Field("R_MOBILE_APP_V") String mobileAppVersion,
                                 @Field("PhoneNumber") String phoneNumber,
                                 @Field("EmailAddress") String emailAddress,
                                 @Field("GVP_ROUTINGPREFIX") String routingPrefix,
                                 @Field("_customer_number") String customerNumber,
                                 @Field("_desired_time") String desiredTime,
                                 @Field("_agent_preview_data") String agentPreview,
                                 @Field("subject") String subject,
                                 @Field("_resource_group") String resourceGroup,
                                 Callback<RequestCallback> callback);

    /**
     * Sends a phone value with the session token. The callback gets the raw Response, so the
     * caller must judge success from its status or body.
     */
    @FormUrlEncoded
    @POST("/")
    public void savePhone(@Field("command") String command,
                          @Field("phone") String phone,
                          @Field("token") String token,
                          Callback<Response> callback);

    /**
     * Fetches the translations for one lang code, decoded into CallbackTranslations.
     */
    @FormUrlEncoded
    @POST("/")
    public void getTranslations(@Field("command") String command,
                                @Field("token") String token,
                                @Field("lang") String lang,
                                Callback<CallbackTranslations> callback);

    /**
     * Requests the language list, sending company and location in addition to the token.
     */
    @FormUrlEncoded
    @POST("/")
    public void getLanguages(@Field("command") String command,
                             @Field("token") String token,
                             @Field("company") String company,
                             @Field("location") String location,
                             Callback<CallbackLanguages> callback);

    /**
     * Mixes a named token field with one positional param1, decoded into CallbackServiceTimes.
     */
    @FormUrlEncoded
    @POST("/")
    public void getServiceTimes(@Field("command") String command,
                                @Field("token") String token,
                                @Field("param1") String param1,
                                Callback<CallbackServiceTimes> callback);

    /**
     * subscribedToPushNotifications is sent as a string, so the caller chooses its textual form.
     * updateSubscribeNotifications sends the same field on its own.
     */
    @FormUrlEncoded
    @POST("/")
    public void updateUserSettings(@Field("command") String command,
                                   @Field("token") String token,
                                   @Field("lang") String lang,
                                   @Field("location") String location,
                                   @Field("subscribedToPushNotifications") String subscribedToPushNotifications,
                                   @Field("organization") String organization,
                                   Callback<Response> callback);

    /**
     * Names the entry by historyID and sends status, requestDateTime, deviceDatetime and location
     * with the customer's contact fields. Every value is a plain string, so the caller must format
     * the dates.
     */
    @FormUrlEncoded
    @POST("/")
    public void updateHistoryOneContact(@Field("command") String command,
                                        @Field("token") String token,
                                        @Field("customer") String customer,
                                        @Field("phone") String phone,
                                        @Field("email") String email,
                                        @Field("historyID") String historyID,
                                        @Field("status") String status,
                                        @Field("requestDateTime") String requestDateTime,
                                        @Field("location") String location,
                                        @Field("deviceDatetime") String deviceDatetime,
                                        Callback<Response> callback);

    /**
     * The first of two overloads. This one omits deviceDatetime, while the next appends it as the
     * last field. R_Language keeps the R_ prefix used by the callback request calls.
     */
    @FormUrlEncoded
    @POST("/")
    public void addHistoryOneContact(@Field("command") String command,
                                     @Field("token") String token,
                                     @Field("genesysRequestID") String genesysRequestID,
                                     @Field("status") String status,
                                     @Field("customer") String customer,
                                     @Field("R_Language") String rLanguage,
                                     @Field("phone") String phone,
                                     @Field("email") String email,
                                     @Field("actionType") String actionType,
                                     @Field("subject") String subject,
                                     @Field("target") String target,
                                     @Field("msgContent") String msgContent,
                                     @Field("requestDateTime") String requestDateTime,
                                     @Field("location") String location,
                                     Callback<Response> callback);

    /**
     * The same as the previous overload with deviceDatetime added. The number of arguments at the
     * call site alone decides which of the two runs.
     */
    @FormUrlEncoded
    @POST("/")
    public void addHistoryOneContact(@Field("command") String command,
                                     @Field("token") String token,
                                     @Field("genesysRequestID") String genesysRequestID,
                                     @Field("status") String status,
                                     @Field("customer") String customer,
                                     @Field("R_Language") String rLanguage,
                                     @Field("phone") String phone,
                                     @Field("email") String email,
                                     @Field("actionType") String actionType,
                                     @Field("subject") String subject,
                                     @Field("target") String target,
                                     @Field("msgContent") String msgContent,
                                     @Field("requestDateTime") String requestDateTime,
                                     @Field("location") String location,
                                     @Field("deviceDatetime") String deviceDatetime,
                                     Callback<Response> callback);

    /**
     * Looks up history by customer, phone and email under the token, returning a
     * CallbackHistoryTable.
     */
    @FormUrlEncoded
    @POST("/")
    public void getHistoryOneContact(@Field("command") String command,
                                     @Field("token") String token,
                                     @Field("customer") String customer,
                                     @Field("phone") String phone,
                                     @Field("email") String email,
                                     Callback<CallbackHistoryTable> callback);

    /**
     * Sends only the command, the token and the subscription flag, with the flag as a string, as
     * in updateUserSettings.
     */
    @FormUrlEncoded
    @POST("/")
    public void updateSubscribeNotifications(@Field("command") String command,
                                             @Field("token") String token,
                                             @Field("subscribedToPushNotifications") String subscribedToPushNotifications,
                                             Callback<Response> callback);

    /**
     * Sends both the session token and the push token, together with email and a platform string.
     */
    @FormUrlEncoded
    @POST("/")
    public void updatePushToken(@Field("command") String command,
                                @Field("email") String email,
                                @Field("token") String token,
                                @Field("pushToken") String pushToken,
                                @Field("platform") String platform,
                                Callback<Response> callback);

    /**
     * Ten positional string parameters. Java requires an argument for every slot, even those a
     * given command does not use.
     */
    @FormUrlEncoded
    @POST("/")
    public void addLogActions(@Field("command") String command,
                              @Field("param1") String param1,
                              @Field("param2") String param2,
                              @Field("param3") String param3,
                              @Field("param4") String param4,
                              @Field("param5") String param5,
                              @Field("param6") String param6,
                              @Field("param7") String param7,
                              @Field("param8") String param8,
                              @Field("param9") String param9,
                              @Field("param10") String param10,
                              Callback<Response> callback);

    /**
     * The only GET call. Start, end and timezone become URL query parameters on the availability
     * path relative to the endpoint, and the caller must parse the raw Response itself.
     */
    @GET("/availability")
    public void getTimetables(@Query("start") String start,
                              @Query("end") String end,
                              @Query("timezone") String timezone,
                              Callback<Response> callback);

    /**
     * A PUT with a single form field. Nothing in the request names the callback being rescheduled,
     * so only the endpoint URL of the adapter selects it.
     */
    @FormUrlEncoded
    @PUT("/")
    public void rescheduleCallbackRequest(@Field("_new_desired_time") String reschedule_time,
                                          Callback<Response> callback);

    /**
     * A DELETE with no body or parameters. Like rescheduleCallbackRequest, it acts on whatever
     * resource the endpoint URL itself points to.
     */
    @DELETE("/")
    public void cancelRequest(Callback<Response> callback);

    /**
     * Cancels by genesysRequestId with email and token. This field name ends in a lowercase d,
     * unlike genesysRequestID in the history calls, and the server receives the names exactly as
     * spelled.
     */
    @FormUrlEncoded
    @POST("/")
    public void cancelCallback(@Field("email") String email,
                               @Field("token") String token,
                               @Field("genesysRequestId") String genesysRequestId,
                               Callback<Response> callback);

    /**
     * Sends the same fields as createACallback plus genesysRequestId, which names the callback to
     * change. Both parse a CreateCallbackResponse.
     */
    @FormUrlEncoded
    @POST("/")
    public void editACallback(@Field("email") String email,
                              @Field("phone") String phone,
                              @Field("token") String token,
                              @Field("scheduleDate") String scheduleDate,
                              @Field("queueId") String queueId,
                              @Field("scriptId") String scriptId,
                              @Field("genesysRequestId") String genesysRequestId,
                              Callback<CreateCallbackResponse> callback);

    /**
     * Sends scheduleDate as a preformatted string alongside queueId and scriptId, with no command
     * field.
     */
    @FormUrlEncoded
    @POST("/")
    public void createACallback(@Field("email") String email,
                                @Field("phone") String phone,
                                @Field("token") String token,
                                @Field("scheduleDate") String scheduleDate,
                                @Field("queueId") String queueId,
                                @Field("scriptId") String scriptId,
                                Callback<CreateCallbackResponse> callback);
}
