/*
 * Declares the shop server's endpoints for Retrofit. Each method returns a Call<ResponseBody>, so
 * the raw body comes back unparsed and callers read the envelope themselves. POST methods marked
 * @FormUrlEncoded send their @Field values as a form body, and Retrofit leaves out any field whose
 * value is null. The name in each annotation, not the Java parameter position, labels the value on
 * the wire, and positions differ between methods: most put token before uid, some put uid first.
 */
package zendevo.xiaotan.com.netlib;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The shop server's calls. Every reply is the envelope {"errno","errdesc","data"}.
 */
public interface ApiService {

    // catalogue
    @FormUrlEncoded
    @POST("api/getGoodsInfo")
    Call<ResponseBody> getGoodsInfo(@Field("good_id") String goodId, @Field("token") String token, @Field("uid") String uid);

    /**
     * These GET calls carry no parameters, so the same request is sent whoever is logged in.
     */
    @GET("api/getCharacteristic")
    Call<ResponseBody> getCharacteristic();

    @GET("api/getShareInfo")
    Call<ResponseBody> getShareInfo();

    @GET("api/getAllClassify")
    Call<ResponseBody> getAllClassify();

    /**
     * Sends only uid, with no token, unlike the other cart calls.
     */
    @FormUrlEncoded
    @POST("api/getCartRecommend")
    Call<ResponseBody> getCartRecommend(@Field("uid") String uid);

    /**
     * Five string fields in this order: category, key_word, collect, token, uid; a null one is
     * left out of the form.
     */
    @FormUrlEncoded
    @POST("api/getGoodsList")
    Call<ResponseBody> getGoodsList(@Field("category") String category, @Field("key_word") String keyWord, @Field("collect") String collect, @Field("token") String token, @Field("uid") String uid);

    // collection
    @FormUrlEncoded
    @POST("api/addCollection")
    Call<ResponseBody> addCollection(@Field("good_id") String goodId, @Field("token") String token, @Field("uid") String uid);

    @FormUrlEncoded
    @POST("api/deleteCollection")
    Call<ResponseBody> deleteCollection(@Field("good_id") String goodId, @Field("token") String token, @Field("uid") String uid);

    // cart
    @FormUrlEncoded
    @POST("api/getAddCart")
    Call<ResponseBody> getAddCart(@Field("good_id") String goodId, @Field("count") String count, @Field("token") String token, @Field("uid") String uid);

    @FormUrlEncoded
    @POST("api/getCartInfo")
    Call<ResponseBody> getCartInfo(@Field("token") String token, @Field("uid") String uid);

    /**
     * count is a String, so the caller must turn a number into text, e.g. 2 as "2".
     */
    @FormUrlEncoded
    @POST("api/editCartCounts")
    Call<ResponseBody> editCartCounts(@Field("cart_id") String cartId, @Field("count") String count, @Field("token") String token, @Field("uid") String uid);

    // checkout
    @FormUrlEncoded
    @POST("api/prepareOrderByCart")
    Call<ResponseBody> prepareOrderByCart(@Field("platform") String platform, @Field("token") String token, @Field("uid") String uid, @Field("cart_id[]") String[] cartIds);

    /**
     * Takes a single good_id and count, where prepareOrderByCart takes cart ids. Its String[] goes
     * out as one cart_id[] pair per element with the brackets URL-encoded: {"3","7"} becomes
     * cart_id%5B%5D=3&cart_id%5B%5D=7.
     */
    @FormUrlEncoded
    @POST("api/prepareOrder")
    Call<ResponseBody> prepareOrder(@Field("platform") String platform, @Field("token") String token, @Field("uid") String uid, @Field("good_id") String goodId, @Field("count") String count);

    @FormUrlEncoded
    @POST("api/prepareInfo")
    Call<ResponseBody> prepareInfo(@Field("token") String token, @Field("uid") String uid, @Field("order_id") String orderId);

    /**
     * setCoupon through createOrder each name the order by order_id; each one except createOrder
     * adds one more field after it.
     */
    @FormUrlEncoded
    @POST("api/setCoupon")
    Call<ResponseBody> setCoupon(@Field("token") String token, @Field("uid") String uid, @Field("order_id") String orderId, @Field("coupon_id") String couponId);

    @FormUrlEncoded
    @POST("api/updateShipAddress")
    Call<ResponseBody> updateShipAddress(@Field("token") String token, @Field("uid") String uid, @Field("order_id") String orderId, @Field("ship_address_id") String addressId);

    @FormUrlEncoded
    @POST("api/updatePayMethod")
    Call<ResponseBody> updatePayMethod(@Field("token") String token, @Field("uid") String uid, @Field("order_id") String orderId, @Field("pay_type") String payType);

    @FormUrlEncoded
    @POST("api/updateRemark")
    Call<ResponseBody> updateRemark(@Field("token") String token, @Field("uid") String uid, @Field("order_id") String orderId, @Field("remark") String remark);

    @FormUrlEncoded
    @POST("api/createOrder")
    Call<ResponseBody> createOrder(@Field("token") String token, @Field("uid") String uid, @Field("order_id") String orderId);

    // payment
    @GET("api/payList")
    Call<ResponseBody> payList();

    @FormUrlEncoded
    @POST("api/getBalanceInfo")
    Call<ResponseBody> getBalanceInfo(@Field("token") String token, @Field("uid") String uid);

    /**
     * balancePay and alipayForApp take order_id, uid, token, type in that order, unlike the
     * token-first checkout calls; swapping uid and token still compiles but sends each value under
     * the other's name.
     */
    @FormUrlEncoded
    @POST("api/balancePay")
    Call<ResponseBody> balancePay(@Field("order_id") String orderId, @Field("uid") String uid, @Field("token") String token, @Field("type") String type);

    @FormUrlEncoded
    @POST("api/alipayForApp")
    Call<ResponseBody> alipayForApp(@Field("order_id") String orderId, @Field("uid") String uid, @Field("token") String token, @Field("type") String type);

    /**
     * Six fields; pay_type and type are separate form fields.
     */
    @FormUrlEncoded
    @POST("api/payApiCall")
    Call<ResponseBody> payApiCall(@Field("order_id") String orderId, @Field("pay_type") String payType, @Field("openid") String openid, @Field("token") String token, @Field("uid") String uid, @Field("type") String type);

    // wallet and recharge
    @GET("api/getActivityList")
    Call<ResponseBody> getActivityList();

    /**
     * price is an int and goes out as its decimal text, e.g. 50 as price=50; all the other fields
     * are strings.
     */
    @FormUrlEncoded
    @POST("api/createRechargeOrder")
    Call<ResponseBody> createRechargeOrder(@Field("platform") String platform, @Field("uid") String uid, @Field("token") String token, @Field("pay_type") String payType, @Field("price") int price, @Field("recharge_id") String rechargeId);

    /**
     * page is a String, e.g. "1"; the same holds for getOrderList.
     */
    @FormUrlEncoded
    @POST("api/getWalletConsumeHistory")
    Call<ResponseBody> getWalletConsumeHistory(@Field("uid") String uid, @Field("token") String token, @Field("page") String page);

    // orders
    @FormUrlEncoded
    @POST("api/getOrderList")
    Call<ResponseBody> getOrderList(@Field("uid") String uid, @Field("token") String token, @Field("page") String page, @Field("type") String type);

    /**
     * uid comes before token here, as in getOrderList and isGet, but cancelOrder puts token first.
     */
    @FormUrlEncoded
    @POST("api/getOrderInfo")
    Call<ResponseBody> getOrderInfo(@Field("uid") String uid, @Field("token") String token, @Field("order_id") String orderId);

    @FormUrlEncoded
    @POST("api/cancelOrder")
    Call<ResponseBody> cancelOrder(@Field("token") String token, @Field("uid") String uid, @Field("order_id") String orderId);

    @FormUrlEncoded
    @POST("api/isGet")
    Call<ResponseBody> isGet(@Field("uid") String uid, @Field("token") String token, @Field("order_id") String orderId);

    // user
    @FormUrlEncoded
    @POST("api/login")
    Call<ResponseBody> login(@Field("phone") String phone, @Field("password") String password);

    /**
     * Sends the same two fields as login, phone and password, as form fields.
     */
    @FormUrlEncoded
    @POST("api/register")
    Call<ResponseBody> register(@Field("phone") String phone, @Field("password") String password);

    @FormUrlEncoded
    @POST("api/getAddressList")
    Call<ResponseBody> getAddressList(@Field("token") String token, @Field("uid") String uid);

    @FormUrlEncoded
    @POST("api/getCouponList")
    Call<ResponseBody> getCouponList(@Field("token") String token, @Field("uid") String uid);

    // "me" page
    @FormUrlEncoded
    @POST("api/orderTypeCount")
    Call<ResponseBody> orderTypeCount(@Field("token") String token, @Field("uid") String uid);

    /**
     * orderTypeCount, getHaveInfo and getNotReadCount send the same token and uid pair and differ
     * only in path.
     */
    @FormUrlEncoded
    @POST("api/getHaveInfo")
    Call<ResponseBody> getHaveInfo(@Field("token") String token, @Field("uid") String uid);

    @FormUrlEncoded
    @POST("api/getNotReadCount")
    Call<ResponseBody> getNotReadCount(@Field("token") String token, @Field("uid") String uid);

    @GET("api/getMeFronts")
    Call<ResponseBody> getMeFronts();
}
