/*
 * Declares the wallet server's HTTP endpoints as a Retrofit service interface, and Retrofit
 * generates the implementation. Each method returns a Call that sends nothing until execute() or
 * enqueue() is called, and a Call can run only once, so clone() it to retry. Paths are relative
 * and resolve against the base URL the Retrofit instance was built with. Most requests identify
 * the device by an imeihash query value, and every method except appVersion and authorization also
 * sends a signature. The methods hold no state, so the caller supplies these values on each call.
 */
package ru.lorrorex.schoolwalletapi.api.helpers;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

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

public interface RestfulHelper {

	/**
	 * Needs no subscriber or student id, only the device hash and the signature.
	 */
	@GET("api/server/status")
	Call<RequestStatus> serverStatus(@Query("imeihash") String imei,
	                                 @Query("signature") String signature);

	/**
	 * The only request that sends neither imeihash nor signature. apptype is a primitive int, so
	 * it is always in the query.
	 */
	@GET("api/server/app/version")
	Call<AppVersion> appVersion(@Query("apptype") int app_type);

	@FormUrlEncoded
	@POST("api/device/subscriber/authorization")
	Call<AuthResponse> authorization(@Query("email") String email, @Field("password") String password,
	                                 @Query("imeihash") String imei, @Query("apptype") int app_type);

	/**
	 * Reads the subscriber's full article list with the same subscriberid, imeihash and signature
	 * triple that the add and update calls use.
	 */
	@GET("api/device/subscriber/articles/list/all")
	Call<ArticleList> getMenu(@Query(value = "subscriberid") String subscriberId,
	                          @Query(value = "imeihash") String imei,
	                          @Query("signature") String signature);

	@POST("api/device/subscriber/articles/list/all/add")
	Call<ArticleAddItemResponse> addMenuItem(@Query(value = "subscriberid") String subscriberId,
	                                         @Query(value = "imeihash") String imei,
	                                         @Query("signature") String signature,
	                                         @Body ArticleAddItemList articleOrder);

	/**
	 * Uses the same query triple as addMenuItem, and the changed articles travel as the body.
	 */
	@POST("api/device/subscriber/articles/list/all/update")
	Call<ArticleUpdateResponse> updateMenu(@Query(value = "subscriberid") String subscriberId,
	                                       @Query(value = "imeihash") String imei,
	                                       @Query("signature") String signature,
	                                       @Body ArticleUpdateList articleOrder);

	/**
	 * Looks up the subscriber by id and signature alone, without the device hash.
	 */
	@GET("api/device/subscriber/info")
	Call<PersonInfo> getSubscriberInfo(@Query(value = "subscriberid") String subscriberId,
	                                   @Query("signature") String signature);

	/**
	 * Differs from getStudentInfo only in its path and in also sending imeihash. Both return
	 * PersonInfo.
	 */
	@GET("api/device/student/info1")
	Call<PersonInfo> getStudentInfoWithHash(@Query(value = "studentid") String studentId,
	                                        @Query(value = "imeihash") String imei,
	                                        @Query("signature") String signature);

	@GET("api/device/student/info")
	Call<PersonInfo> getStudentInfo(@Query(value = "studentid") String studentId,
	                                @Query("signature") String signature);

	/**
	 * Takes both the student and the subscriber id. A null for either removes that key from the
	 * query rather than sending an empty value.
	 */
	@GET("api/device/student/articles/list/grouped/tradegroup")
	Call<ArticleList> getStudentMenu(@Query("studentid") String student_id,
	                                 @Query("subscriberid") String subscriber_id,
	                                 @Query("imeihash") String imeiHash,
	                                 @Query("signature") String signature);

	/**
	 * shiftOpen, shiftCheck and shiftClose share the imeihash and an Integer subscriberid. Only
	 * shiftClose names a shift, through shiftid, so a caller must have a shift id before closing.
	 */
	@GET("api/device/subscriber/shift/open")
	Call<Shift> shiftOpen(@Query(value = "imeihash") String imei,
	                      @Query(value = "subscriberid") Integer subscriber_id,
	                      @Query("signature") String signature);

	@GET("api/device/subscriber/shift/close")
	Call<Shift> shiftClose(@Query(value = "imeihash") String imei,
	                       @Query(value = "subscriberid") Integer subscriber_id,
	                       @Query(value = "shiftid") Integer shift_id,
	                       @Query("signature") String signature);

	@GET("api/device/subscriber/shift/check")
	Call<Shift> shiftCheck(@Query(value = "imeihash") String imei,
	                       @Query(value = "subscriberid") Integer subscriber_id,
	                       @Query("signature") String signature);

	/**
	 * The student registration also sends machash and description and identifies the device by
	 * studentid. The subscriber variant below sends subscriberid instead. apptype and pns_service
	 * are primitive ints and so are always present.
	 */
	@GET("api/device/student/pns")
	Call<RequestStatus> registerStudentToken(@Query(value = "apptype") int app_type,
	                                         @Query(value = "imeihash") String imei,
	                                         @Query(value = "pns_service") int pns_service,
	                                         @Query(value = "pns_token") String pns_token,
	                                         @Query(value = "machash") String machash,
	                                         @Query(value = "description") String description,
	                                         @Query(value = "studentid") String student_id,
	                                         @Query("signature") String signature);

	@GET("api/device/subscriber/pns")
	Call<RequestStatus> registerSubToken(@Query(value = "apptype") int app_type,
	                                     @Query(value = "imeihash") String imei,
	                                     @Query(value = "pns_service") int pns_service,
	                                     @Query(value = "pns_token") String pns_token,
	                                     @Query(value = "subscriberid") String subscriber_id,
	                                     @Query("signature") String signature);

	/**
	 * Returns a PersonInfo rather than a dedicated balance type.
	 */
	@GET("api/device/student/balance")
	Call<PersonInfo> getStudentBalance(@Query(value = "imeihash") String imeihash, @Query(value = "studentid") String student_id,
	                                   @Query("signature") String signature);

	/**
	 * count is an Integer, so null omits the key. startdate and enddate vanish the same way when
	 * null, while studentid, an int, is always sent. Dates go out as the caller formats them,
	 * since nothing here formats them.
	 */
	@GET("api/device/student/sale/list")
	Call<ChildSaleList> getStudentSaleList(@Query(value = "imeihash") String imeihash,
	                                       @Query(value = "studentid") int student_id,
	                                       @Query(value = "count") Integer count,
	                                       @Query(value = "startdate") String startdate,
	                                       @Query(value = "enddate") String enddate,
	                                       @Query("signature") String signature);

	@GET("api/device/student/sale/view")
	Call<SaleInfo> viewStudentSale(@Query(value = "imeihash") String imeihash,
	                               @Query(value = "studentid") int student_id,
	                               @Query(value = "orderid") int order_id,
	                               @Query("signature") String signature);

	/**
	 * Lists the children linked to the subscriber identified by subscriberid.
	 */
	@GET("api/device/subscriber/children/list")
	Call<ChildrenList> getChildrenList(@Query(value = "imeihash") String imeiHash,
									   @Query(value = "subscriberid") String subscriber_id,
									   @Query("signature") String signature);

	/**
	 * Both ids are Integer here, so a null id drops its key instead of sending zero.
	 */
	@GET("api/device/subscriber/student/avatar")
	Call<Avatar> getStudentAvatar(@Query(value = "imeihash") String imeihash,
								  @Query(value = "subscriberid") Integer subscriber_id,
								  @Query(value = "studentid") Integer student_id,
								  @Query("signature") String signature);

	/**
	 * The subscriber-side twin of getStudentSaleList. It adds subscriberid and follows the same
	 * null-omission rule for count and the dates.
	 */
	@GET("api/device/subscriber/children/sale/list")
	Call<ChildSaleList> getChildSaleList(@Query(value = "imeihash") String imeihash,
	                                     @Query(value = "subscriberid") String subscriber_id,
	                                     @Query(value = "studentid") int student_id,
	                                     @Query(value = "count") Integer count,
	                                     @Query(value = "startdate") String startdate,
	                                     @Query(value = "enddate") String enddate,
	                                     @Query("signature") String signature);

	/**
	 * The parameter order differs from the student variant: enddate comes before imeihash and
	 * startdate after it. Positional callers must follow this signature, though the server sees
	 * the same named keys either way.
	 */
	@GET("api/device/subscriber/pns/history")
	Call<NotificationList> getNotificationHistory(@Query(value = "count") Integer limit,
	                                              @Query(value = "enddate") String endDate,
	                                              @Query(value = "imeihash") String imeiHash,
	                                              @Query(value = "startdate") String startDate,
	                                              @Query(value = "subscriberid") String subscriberId,
	                                              @Query("signature") String signature
	);

	/**
	 * Also sends apptype as a primitive, so it is always present. The recipient is named by
	 * studentid instead of subscriberid.
	 */
	@GET("api/device/student/pns/history")
	Call<NotificationList> getStudentNotificationHistory(@Query(value = "count") Integer limit,
	                                              @Query(value = "startdate") String startDate,
	                                              @Query(value = "enddate") String endDate,
	                                              @Query(value = "imeihash") String imeiHash,
	                                              @Query(value = "studentid") String student_id,
	                                              @Query(value = "apptype") int app_type,
	                                              @Query("signature") String signature
	);

	/**
	 * Fetches the organization's addressees for the subscriber, keyed by device hash and
	 * subscriberid.
	 */
	@GET("api/device/subscriber/pns/addressees/organization")
	Call<AddresseesList> getOrganizationAddresses(
			@Query(value = "imeihash") String imeiHash,
			@Query(value = "subscriberid") String subscriberId,
			@Query("signature") String signature);


	/**
	 * Takes a single date rather than a start and end range.
	 */
	@GET("api/device/subscriber/pns/nondelivered")
	Call<NotificationList> getNondeliveredNotifications(@Query(value = "date")  String date,
	                                                    @Query(value = "imeihash")  String imeiHash,
	                                                    @Query(value = "subscriberid")  String subscriber_id,
	                                                    @Query("signature") String signature);

	/**
	 * messageid is a String, so a null id omits the key rather than sending an empty one.
	 */
	@GET("api/device/subscriber/pns/confirm")
	Call<RequestStatus> confirmSubPush(@Query(value = "imeihash") String imeiHash,
	                                                  @Query(value = "messageid") String messageId,
	                                                  @Query(value = "subscriberid") String subscriber_id,
	                                                  @Query("signature") String signature
	);

	/**
	 * The student counterpart of confirmSubPush, keyed by studentid instead of subscriberid.
	 */
	@GET("api/device/student/pns/confirm")
	Call<RequestStatus> confirmStudentPush(@Query(value = "imeihash") String imeiHash,
	                                      @Query(value = "messageid") String messageId,
	                                      @Query(value = "studentid") String student_id,
	                                      @Query("signature") String signature
	);

	/**
	 * The type query value selects the report kind, passed through as the caller gives it.
	 */
	@GET("api/device/subscriber/sale/report/articles")
	Call<ReportList> getArticlesSaleReport(@Query(value = "date") String date,
										   @Query(value = "imeihash") String imeiHash,
										   @Query(value = "subscriberid") String subscriber_id,
										   @Query(value = "type") String report_type,
										   @Query("signature") String signature);

	/**
	 * Takes subscriberid and orderid as ints, whereas viewSale takes subscriberid as a String.
	 * Retrofit converts the int with String.valueOf, so 42 becomes subscriberid=42 either way.
	 */
	@GET("api/device/subscriber/freesale/check")
	Call<SaleInfo> getFreesaleInfo(
			@Query(value = "subscriberid") int subscriberId,
			@Query(value = "orderid") int saleID,
			@Query(value = "imeihash") String imeihash,
			@Query("signature") String signature);

	/**
	 * Shares the type and date keys with getArticlesSaleReport but adds authtype.
	 */
	@GET("api/device/subscriber/freesale/report")
	Call<ReportList> getFreesaleReport(@Query("subscriberid") String subscriber_id,
	                                         @Query("type") String type,
	                                         @Query("date") String date,
	                                         @Query("authtype") String authtype,
	                                         @Query("imeihash") String imeihash,
	                                         @Query("signature") String signature
	);

	/**
	 * Sends the article, student and subscriber ids as strings and returns a SaleInfo.
	 */
	@GET("api/device/subscriber/sale/verify")
	Call<SaleInfo> verifySale(
			@Query(value = "articleid") String articleId,
			@Query(value = "imeihash") String imeiHash,
			@Query(value = "studentid") String student_id,
			@Query(value = "subscriberid") String subscriber_id,
			@Query("signature") String signature
	);

	/**
	 * The subscriber-side lookup of a single order. orderid is a primitive int and always sent.
	 */
	@GET("api/device/subscriber/sale/view")
	Call<SaleInfo> viewSale(
			@Query(value = "imeihash") String imeiHash,
			@Query(value = "subscriberid") String subscriber_id,
			@Query(value = "orderid") int order_id,
			@Query("signature") String signature
	);

	/**
	 * Same parameter list as returnSale but a different path. Both carry the caller's prng int and
	 * the authtype string along with the order to repay.
	 */
	@GET("api/device/subscriber/freesale/repayment")
	Call<RequestStatus> returnFreesale(
			@Query(value = "prng") int prng,
			@Query(value = "studentid") String student_id,
			@Query(value = "subscriberid") String subscriber_id,
			@Query(value = "authtype") String auth_type,
			@Query(value = "orderid") String order_id,
			@Query(value = "imeihash") String imeiHash,
			@Query("signature") String signature
	);

	@GET("api/device/subscriber/sale/repayment")
	Call<RequestStatus> returnSale(
			@Query(value = "prng") int prng,
			@Query(value = "studentid") String student_id,
			@Query(value = "subscriberid") String subscriber_id,
			@Query(value = "authtype") String auth_type,
			@Query(value = "orderid") String order_id,
			@Query(value = "imeihash") String imeiHash,
			@Query("signature") String signature
	);

	/**
	 * users is JSON text passed as a query value. Retrofit URL-encodes it together with title and
	 * message, so long recipient lists or messages lengthen the URL itself.
	 */
	@GET("api/device/subscriber/pns/send")
	Call<RequestStatus> sendPush(
			@Query(value = "subscriberid") String subscriber_id,
			@Query(value = "users") String users_json,
			@Query(value = "title") String title,
			@Query(value = "message") String message,
			@Query(value = "apptype") int apptype,
			@Query(value = "cmd") String cmd,
			@Query(value = "imeihash") String imeiHash,
			@Query("signature") String signature
	);

	/**
	 * Returns SaleWrite, whereas the repayment calls and writeFreesale return RequestStatus.
	 */
	@GET("api/device/subscriber/sale/write")
	Call<SaleWrite> writeSale(
			@Query(value = "articleid") String articleId,
			@Query(value = "imeihash") String imeiHash,
			@Query(value = "studentid") String student_id,
			@Query(value = "prng") int prng,
			@Query(value = "subscriberid") String subscriber_id,
			@Query(value = "authtype") String auth_type,
			@Query("signature") String signature
	);

	/**
	 * sum is a float converted with String.valueOf: 150f is sent as sum=150.0 and 12.5f as
	 * sum=12.5. Float precision limits which amounts arrive exactly.
	 */
	@GET("api/device/subscriber/freesale/write")
	Call<RequestStatus> writeFreesale(
			@Query(value = "imeihash") String imeiHash,
			@Query(value = "prng") int prng,
			@Query(value = "studentid") String student_id,
			@Query(value = "subscriberid") String subscriber_id,
			@Query(value = "sum") float sum,
			@Query(value = "authtype") String auth_type,
			@Query("signature") String signature
	);
}
