package az.noqta.desktop.staff.data

import az.noqta.desktop.staff.data.remote.AnalyticsSummary
import az.noqta.desktop.staff.data.remote.ApiEnvelope
import az.noqta.desktop.staff.data.remote.ApiService
import az.noqta.desktop.staff.data.remote.BizLunchDto
import az.noqta.desktop.staff.data.remote.CategoryDto
import az.noqta.desktop.staff.data.remote.ComboDto
import az.noqta.desktop.staff.data.remote.MenuItemDto
import az.noqta.desktop.staff.data.remote.MenuStockToggleResult
import az.noqta.desktop.staff.data.remote.ModGroupDto
import az.noqta.desktop.staff.data.remote.OverviewSummary
import az.noqta.desktop.staff.data.remote.TableDto
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * A null token starts without an X-User-Bearer header until setToken supplies one.
 */
class Repository(token: String? = null) {

    private var currentToken: String? = token
    // Supplies the device bearer for device-authed paths. If null, the
    // interceptor only attaches X-User-Bearer.
    private var deviceBearerProvider: (() -> String?)? = null
    /**
     * Built once per Repository; the interceptor captures this instance, so token and provider
     * changes flow through the same client.
     */
    private val api: ApiService = run {
        val log = HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }
        // The header interceptor is added before the logger, so BASIC logging sees the request
        // with the added headers; BASIC does not print header values.
        val client = OkHttpClient.Builder()
            .addInterceptor { chain: Interceptor.Chain ->
                val path = chain.request().url.encodedPath
                // Matching is by substring on the encoded path, so any path containing these
                // segments, at any prefix, also receives the device bearer.
                val needsDeviceBearer =
                    path.contains("/v1/noqta-staff/") ||
                        path.contains("/v2/noqta-staff/") ||
                        path.contains("/v2/staff/push/register") ||
                    path.contains("/app/activation/status") ||
                        path.endsWith("/app/token") ||
                        path.contains("/v1/app/push/unregister")
                // The provider is invoked on every matching request, so a token change reaches the
                // next call without rebuilding the client; a null result adds no device header.
                val deviceBearer = if (needsDeviceBearer) deviceBearerProvider?.invoke() else null
                val req = chain.request().newBuilder()
                    .addHeader("Accept", "application/json")
                    .apply {
                        // Read on each request, so setToken takes effect for calls made after it
                        // without recreating the Retrofit client.
                        currentToken?.let { addHeader("X-User-Bearer", it) }
                        deviceBearer?.let { addHeader("device_bearer_token", it) }
                    }
                    .build()
                chain.proceed(req)
            }
            .addInterceptor(log)
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(180, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            .baseUrl(AppConfig.FOOD_BASE)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Wire a callback the OkHttp interceptor calls for device-authed paths so the
     * device-bearer token can be attached per-request.
     */
    fun setDeviceBearerProvider(provider: () -> String?) {
        deviceBearerProvider = provider
    }
    /** Token sent in the X-User-Bearer header; null sends none. */
    fun setToken(token: String?) { currentToken = token }

    suspend fun overviewSummary(
        period: String, branchId: Int?,
        from: String? = null, to: String? = null,
    ): ApiResult<OverviewSummary> = call { api.overviewSummary(period = period, branchId = branchId, dateStart = from, dateEnd = to) }
    suspend fun analyticsSummary(days: Int, branchId: Int?): ApiResult<AnalyticsSummary> = call { api.analyticsSummary(days = days, branchId = branchId) }

    suspend fun menuList(branchId: String): ApiResult<List<MenuItemDto>> = call { api.menuList(branchId = branchId) }
    suspend fun modGroupList(): ApiResult<List<ModGroupDto>> = call { api.modGroupList() }

    suspend fun bizLunchList(branchId: String): ApiResult<List<BizLunchDto>> = call { api.bizLunchList(branchId = branchId) }
    suspend fun bizLunchListTitled(branchId: String): ApiResult<Pair<List<BizLunchDto>, String>> = call {
        val e = api.bizLunchList(branchId = branchId)
        // A null result becomes an empty list and a null section_title an empty string, trimmed,
        // so callers always get a non-null pair.
        ApiEnvelope(e.status, e.message, (e.result ?: emptyList()) to (e.section_title ?: "").trim(), e.code)
    }
    /**
     * The second argument is passed positionally as 1 on every call.
     */
    suspend fun comboList(branchId: String): ApiResult<List<ComboDto>> = call { api.comboList(branchId = branchId, 1) }

    suspend fun categoryList(): ApiResult<List<CategoryDto>> = call { api.categoryList() }
    /** Flip a dish's in-stock flag. */
    suspend fun menuStockToggle(id: String): ApiResult<MenuStockToggleResult> = call { api.menuStockToggle(id = id) }
    suspend fun tableList(branchId: String?): ApiResult<List<TableDto>> = call { api.tableList(branchId = branchId) }

}
