/*
 * Runs the client's session with the push-to-talk server as JSON-RPC calls. A login permission
 * request to a resolved server address returns a salt hash and an RPC server URI. The login,
 * logout, session check and group join/leave requests then go to that URI. Each call runs as a
 * coroutine on an IO scope, and the reply is handled on the main thread, where it goes to the
 * owning service and the listeners. The steps share rpcServerUri, lastHash, the request ID
 * counter, the per-group join jobs and the cached server addresses. Requests that need
 * rpcServerUri return silently until a login permission request has succeeded.
 */
package com.wt.poclite.service

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.text.format.DateUtils
import androidx.collection.ArrayMap
import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.data.PTTUser
import com.wt.poclite.ui.AppUpdater
import com.wt.poclite.ui.FlavorConfigBase
import com.wt.poclite.ui.Launcher
import com.wt.poclite.ui.R
import fi.wt.android.MyPhoneStateListener
import fi.wt.io.JavaCompat
import fi.wt.json.RPC
import fi.wt.media.ReconnectingSocket
import fi.wt.network.LegacyHTTP
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.MissingResourceException
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import roboguice.util.Ln

/**
 * Business logic layer of PTTService: login, group and server requests.
 */
class PTTBL(val service:PTTService) {
    companion object {

        /**
         * Shared success value returned by isAllowedNetwork; the message part is empty because
         * there is nothing to report.
         */
        private val okpair: Pair<Boolean, String> = Pair(true, "")

        /**
         * Built once on first use. Every other client here is derived from it with newBuilder, so
         * they all share its 30-second timeouts, user agent interceptor and cookie jar.
         */
        private val myOkHttpClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(UserAgentInterceptor("com.wt.poclite.ui/9059"))
                .cookieJar(object : CookieJar {
                    // Cookies are kept in memory and keyed by the exact HttpUrl, path and query
                    // included. They are only sent back to an equal URL, and each save replaces
                    // the earlier list for that URL.
                    private val cookieStore = ConcurrentHashMap<HttpUrl, List<Cookie>>()
                    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookieStore[url] ?: emptyList()
                    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
                        cookieStore[url] = cookies
                    }
                }).build()
        }

        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()



        /**
         * Returns the shared client when LegacyHTTP.isNormalTLSHost accepts the request's host and
         * port. Otherwise it builds a fresh client on every call, whose TLS socket factory and
         * X509 trust manager come from LegacyHTTP.getLocalTrustStore.
         */
        fun okHttpClient(request: Request): OkHttpClient {
            return if (LegacyHTTP.isNormalTLSHost(request.url.host, request.url.port)) {
                myOkHttpClient
            } else {
                val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(LegacyHTTP.getLocalTrustStore())
                val sslContext = SSLContext.getInstance("TLSV1.2")
                sslContext.init(null, trustManagerFactory.trustManagers, null)
                // The app's own servers are trusted through the local trust store, whatever
                // name they are reached by.
                myOkHttpClient.newBuilder().sslSocketFactory(
                    sslContext.socketFactory,
                    trustManagerFactory.trustManagers.first() as X509TrustManager
                ).hostnameVerifier { _, _ -> true }.build()
            }
        }

        /**
         * Returns a Call that has not been run yet; the caller executes or enqueues it.
         */
        fun okHttpClientCall(request: Request) = okHttpClient(request).newCall(request)

        fun trustAllOkHttpClient(): OkHttpClient {
            val trustAllCerts = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate?>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate?>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate?> = arrayOf()
            }
            val sslContext = SSLContext.getInstance("TLSV1.2")
            sslContext.init(null, arrayOf<TrustManager>(trustAllCerts), null)
            return myOkHttpClient.newBuilder().sslSocketFactory(
                sslContext.socketFactory,
                trustAllCerts
            ).hostnameVerifier { _, _ -> true }.build()
        }
    }

    /**
     * ETag of the last domain-users response, sent back so the server can answer 304 Not Modified.
     * It is only overwritten when a response carries a non-empty ETag.
     */
    private var cachedEtag: String? = null
    /**
     * Kept so that a new attempt can cancel the one in flight; loginPermissionRequest cancels both
     * jobs.
     */
    private var loginJob: Job? = null
    private var loginPermissionJob: Job? = null
    /**
     * All network work runs here, off the main thread. Results are switched to Dispatchers.Main
     * before they touch the service or the listeners.
     */
    private val blScope = CoroutineScope(Dispatchers.IO)
    /**
     * Sent with the next loginRequest only; that request resets it to false even if the login
     * later fails.
     */
    var forceTakeover = false
    /**
     * Salt from the login permission response; calculatePasswordHash appends it to the password.
     */
    internal var lastHash = ""
    /**
     * Starts at a random value below Int.MAX_VALUE / 2 (1073741823), which leaves more than a
     * billion increments before the counter could overflow.
     */
    private var idSeq = Random().nextInt(Int.MAX_VALUE / 2)
    /**
     * Holds the latest join job for each group ID. Entries are overwritten but not removed, so
     * callers check isActive rather than presence.
     */
    private val joinJobMap = LinkedHashMap<String, Job>()

    /**
     * RPC server URI received in the login permission response.
     */
    internal var rpcServerUri: String? = null

    /**
     * Synchronized because coroutines on several IO threads take IDs at the same time. The
     * pre-increment makes the first ID the random start plus one.
     */
    @Synchronized
    internal fun generateID(): Int {
        return ++idSeq
    }

    internal fun getLoginPermissionUri(serverAddr: String): String {
        val proto =
            if (getValue(PTTPrefs.PREF_useTLS) == PTTPrefs.UseTLSValues.FORCE_OFF) {
                "http"
            } else {
                "https"
            }
        val uri = "$proto://$serverAddr/xdm/android/LoginPermissionRequesthandler.php"
        Ln.i("Login server: $uri")
        return uri
    }

    /**
     * Sent as "capabilities" with both the login permission and login requests. Optional keys
     * (debug, package, managed takeover, ICCID, map) are left out entirely when they do not apply,
     * rather than sent as false.
     */
    internal fun getCapabilities(): Map<String, Any> {
        val map = ArrayMap<String, Any>()
        map["protocol:version"] = 31.toShort()
        map["protocol:tls"] = getValue(PTTPrefs.PREF_useTLS) != PTTPrefs.UseTLSValues.FORCE_OFF
        // isO3Country and isO3Language throw MissingResourceException when the locale has no
        // three-letter code; "UNKNOWN" is sent instead.
        try {
            map["locale:country"] = Locale.getDefault().isO3Country
        } catch (e: MissingResourceException) {
            map["locale:country"] = "UNKNOWN"
        }
        try {
            map["locale:language"] = Locale.getDefault().isO3Language
        } catch (e: MissingResourceException) {
            map["locale:language"] = "UNKNOWN"
        }

        map["build:model"] = Build.MODEL
        map["build:version"] = Build.VERSION.SDK_INT
        map["client:versionName"] = "5.16.2"
        map["client:versionCode"] = 9059
        map["client:name"] = FlavorConfigBase.CLIENT_NAME
        if (Launcher.isDebugMode(service)) {
            map["client:debug"] = true
        }
        if (FlavorConfigBase.CLIENT_PACKAGE.isNotEmpty()) {
            map["client:package"] = FlavorConfigBase.CLIENT_PACKAGE
        }
        map["client:customerId"] = FlavorConfigBase.getCustomerid()
        map["client:installId"] = PTTPrefs.installationID
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.MANAGED_TAKEOVER)) {
            map["client:managedTakeover"] = 1
        }
        if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.ICCID_LOGIN)) {
            val iccid = MyPhoneStateListener.iccid.value
            // The ICCID is added only when the build has the ICCID login feature and the phone
            // state listener holds a non-empty value.
            if (!iccid.isNullOrEmpty()) {
                map["client:iccid"] = iccid
            }
        }
        if (PTTPrefs.isMapDisabled()) {
            map["client:map"] = 0
        }
        return map
    }


    /**
     * The guards run in order: group list fetched, no join already running for this group, network
     * allowed, RPC URI known. Each failing guard returns before group.setJoining, so the group's
     * state is unchanged. Only the network guard reports a failure to the service.
     */
    fun joinGroupRequest(group:PTTGroup, toAutoJoin:Boolean) {
        if (!GroupList.groupsFetched) {
            Ln.i("Trying to join group ${group.id} before grouplist fetched, rejecting")
            PTTListeners.showToast(R.string.not_available)
            return
        }

        val joining = joinJobMap[group.id]
        if (joining != null && joining.isActive) {
            Ln.d("GROUPDEBUG was already joining ${group.id}")
            // don't do a duplicate join if predecessor is still running
            return
        }

        val networkCheck = isAllowedNetwork()
        if (!networkCheck.first) {
            Ln.e("Operation failed: " + networkCheck.second)
            service.onJoinGroupFailed(group, networkCheck.second)
            return
        }
        val serverUri = rpcServerUri
        if (serverUri == null) {
            Ln.d("rpc server not set yet")
            return
        }
        group.setJoining()
        PTTListeners.onJoinGroupProgress(group.id)
        if (toAutoJoin) {
            PTTPrefs.addToAutojoinGroups(group.id)
        }
        Ln.d("GROUPDEBUG joinGroupRequest: ${group.id} $serverUri")
        // The job is stored in joinJobMap only after launch returns, so leaveGroupRequest and
        // cancelGroupJoins can cancel it.
        val job = blScope.launch {
            val map = hashMapOf<String, Any?>(
                "channel" to group.id
            )
            val okhttpres = RPC.makeRequestOkHttp(
                serverUri,
                RPC.buildRequest("Channels.JoinChannelRequest", map, generateID())
            )

            val result = okhttpres.makeResponse()
            // Checked after the reply arrives, so a join cancelled by leaveGroupRequest or
            // cancelGroupJoins never marks the group joined or reports a result.
            if (!isActive) {
                Ln.i("GROUPDEBUG group join cancelled")
                return@launch
            }
            withContext(Dispatchers.Main) {
                // An RPC error, a missing or non-Boolean result and a false result each report a
                // failure. A reply that arrives after logout only resets the group to not joined,
                // with no failure callback.
                if (result.error != null) {
                    Ln.e("Failed JSON join group request: ${group.id} " + result.error)
                    service.onJoinGroupFailed(group, result.error)
                    return@withContext
                }
                val joinchannelresult = result.getKey("result") as? Boolean
                if (joinchannelresult == null) {
                    Ln.e("No result for joining ${group.id} ?")
                    service.onJoinGroupFailed(group, "No result")
                    return@withContext
                }

                if (!joinchannelresult) {
                    Ln.e("Failed to join group ${group.id} ${result.error}")
                    service.onJoinGroupFailed(group, result.error)
                    return@withContext
                }

                if (!service.isLoggedIn()) {
                    Ln.e("Ignoring group join response when not logged in")
                    group.setJoined(false)
                    return@withContext
                }
                group.setJoined(true)

                // The value is cast to Double and truncated to Int; a missing or non-Double value
                // throws at this cast.
                val pocT2 = result.getKey("poc_T2") as Double
                group.poc_T2 = pocT2.toInt()

                Ln.i("Group joined ${group.id} current ${service.currentGroup?.id}")
                PTTPrefs.addToAutojoinGroups(group.id)

                // Basic clients hand the group to basicGroupModel and skip active-group selection
                // and the onJoinGroup listeners.
                if (PTTPrefs.isBasicClient()) {
                    service.basicGroupModel!!.onJoinGroupResponse(group)
                    return@withContext
                }

                // A joined group becomes active only when none is active yet and it is either the
                // home group or single-group scan is on; otherwise it stays joined in the
                // background.
                if (service.currentGroup == null) {
                    if (group.id == GroupList.homeGroup) {
                        Ln.d("Joined homegroup, making it active")
                        service.setActiveGroup(group)
                    } else if (PTTPrefs.getGroupScan() == PTTPrefs.ScanState.SINGLE) {
                        Ln.d("Joined group ${group.id} and single scan is active, making it active")
                        service.setActiveGroup(group)
                    }
                }
                PTTListeners.onJoinGroup(group)
            }
        }
        joinJobMap[group.id] = job
    }

    /**
     * Cancels a join still in progress first, so a late join reply cannot mark the group joined
     * after it was left. The leave request is sent either way.
     */
    fun leaveGroupRequest(groupId: String) {
        Ln.i("GROUPDEBUG leaveGroupRequest $groupId")
        val serverUri = rpcServerUri ?: return
        if (joinJobMap[groupId]?.isActive == true) {
            Ln.i("GROUPDEBUG currently joining group $groupId")
            joinJobMap[groupId]?.cancel()
        }
        blScope.launch {
            val map = hashMapOf<String, Any?>(
                "channel" to groupId
            )
            val okhttpres = RPC.makeRequestOkHttp(
                serverUri,
                RPC.buildRequest("Channels.LeaveChannelRequest", map, generateID())
            )
            val result = okhttpres.makeResponse()
            withContext(Dispatchers.Main) {
                if (result.error != null) {
                    // A failed leave shows the error and schedules a fresh login, so the session
                    // is rebuilt rather than left with the group in an unknown state.
                    Ln.e("Failed JSON leave group request: " + result.error + ", try to relogin")
                    PTTListeners.showToast(result.error!!)
                    service.doDelayedFreshLogin(1, "LEAVE_FAILED")
                    return@withContext
                }
                // The channel echoed by the server, not the groupId argument, is passed to
                // onLeaveGroupResponse.
                val channelResult = result.getKey("channel") as? String
                if (channelResult == null) {
                    Ln.e("XXX No channel in leave response, relogin?")
                    service.doDelayedFreshLogin(1, "NO_CHANNEL_IN_LEAVE_RESP")
                    return@withContext
                }
                Ln.i("Group left: $channelResult")
                service.onLeaveGroupResponse(channelResult)
            }
        }
    }

    /**
     * Held in a field so removeCallbacks can match the same instance that was posted.
     */
    val retryUpdateRunnable = Runnable {
        updateXCAP()
    }

    /**
     * Removes any queued run before posting, so at most one group list fetch waits on the handler.
     */
    private fun startUpdateXCAP() {
        retryUpdateWaitTime = 0
        service.handler.removeCallbacks(retryUpdateRunnable)
        service.handler.post(retryUpdateRunnable)
    }

    /**
     * Takes the handler as an argument; it drops the queued fetch there and also cancels a
     * GroupList fetch already running.
     */
    fun stopUpdateXCAP(handler: Handler) {
        handler.removeCallbacks(retryUpdateRunnable)
        GroupList.cancelGet()
    }

    /**
     * Reset to 0 each time startUpdateXCAP begins a new fetch.
     */
    var retryUpdateWaitTime = 0

    private fun updateXCAP() {
        // An old server version is only logged; the group list fetch still goes ahead.
        if (PTTPrefs.AppSettings.serverVersion < 4) {
            Ln.e("Warning: old server version, might not work")
        }
        GroupList.getGroupList(service)
    }

    /**
     * Cancels both earlier jobs so only one login chain runs at a time. A rejected network waits 2
     * seconds before reporting the error. A server error runs the update check on any result
     * object. An OTHER_SERVER_NOT_RESPONDING error also drops the chosen address, so the next
     * attempt picks another. On success the hash and server URI are stored before the main-thread
     * step continues the login.
     */
    fun loginPermissionRequest(reason: String) {
        loginJob?.cancel()
        loginPermissionJob?.cancel()
        DeviceCompat.onLoginAttempt(service)
        loginPermissionJob = blScope.launch {
            Ln.d("Send loginPermissionRequest $reason")
            val netcheck = isAllowedNetwork()
            if (!netcheck.first) {
                Ln.e("Operation failed: " + netcheck.second)
                val err = PTTError(netcheck.second, service)
                delay(2000)
                service.onLoginError(err)
                return@launch
            }
            // Picks one resolved address at random. resolveServerAddr looks the name up again when
            // its cached list is empty, so null here means the lookup found no IPv4 address; the
            // attempt then ends without any callback.
            val serverAddr = resolveServerAddr().shuffled().firstOrNull() ?: return@launch
            val uri = getLoginPermissionUri(serverAddr)
            val map = hashMapOf<String, Any?>(
                "uid" to PTTPrefs.myUserID,
                "login_reason" to reason,
                "capabilities" to getCapabilities()
            )
            val respro = RPC.makeRequestOkHttp(
                uri,
                RPC.buildRequest("Registration.LoginPermissionRequest", map, generateID())
            )
            // Checked after the request, so an attempt replaced by a newer one stays silent.
            if (!isActive) {
                Ln.i("loginPermissionRequest cancelled")
                return@launch
            }
            val result = respro.makeResponse()
            if (result.error != null) {
                result.resultAsJSONObject?.let {
                    AppUpdater.checkUpdate(service, it)
                }
                val err = PTTError(result.error as String, service)
                Ln.i("Login error: ${err.code} ${err.localizedErrorMessage}")
                if (err.code == PTTError.OTHER_SERVER_NOT_RESPONDING) {
                    removeResolvedAddr(serverAddr)
                }
                service.onLoginError(err)
                return@launch
            }

            // Both "hash" and "server" must be strings; a missing value makes the cast throw
            // inside the coroutine.
            lastHash = result.getKey("hash") as String

            rpcServerUri = result.getKey("server") as String
            Ln.d("loginPermissionRequest success, server: $rpcServerUri")

            withContext(Dispatchers.Main) {
                onLoginPermissionResponse(result, reason)
            }
            Ln.d("loginpermission finished")
        }
    }

    /**
     * Runs on the main thread. Optional settings are reset before parsing, so values from an
     * earlier server reply do not carry over. If TLS is forced on but the server offers no audio
     * TLS port (0), it reports error code 7 and stops before GPS, group fetch and login. Without a
     * result object, parsing and the group list fetch are skipped, but login and the domain-users
     * fetch still run.
     */
    internal fun onLoginPermissionResponse(result: RPC.JSONRPCResponse, loginreason: String) {
        val s = PTTPrefs.AppSettings
        s.resetOptionalParameters()
        result.resultAsJSONObject?.let {
            Ln.d("Loginpermissionmap $it")
            s.parseLoginPermissionResponse(it, service)
            if (getValue(PTTPrefs.PREF_useTLS) == PTTPrefs.UseTLSValues.FORCE_ON && ReconnectingSocket.lAudioTLSPort == 0) {
                Ln.e("TLS forced but not offered by the server")
                val errormessage = service.getString(R.string.NoTLS)
                val err = PTTError(errormessage, 7)
                service.onLoginError(err)
                return
            }
            AppUpdater.checkUpdate(service, it)
            if (s.disableGps) {
                Ln.i("Disabling GPS")
                service.locationer.unregisterReceiver()
            }
            startUpdateXCAP()
        }
        // disableGps is checked again outside the let block, so GPS is turned on whenever the
        // reply did not disable it, including when there was no result object.
        if (!s.disableGps) {
            Ln.i("Enabling GPS")
            service.locationer.registerReceiver()
        }
        service.bleScanner?.startScan()
        loginRequest(loginreason)
        getDomainUsersRequest()
    }

    /**
     * Concatenates the password with lastHash, then applies SHA-256 only when the server version
     * is above 0. With version 0 the concatenated string is sent unhashed.
     */
    private fun calculatePasswordHash(): String {
        val passwd = PTTPrefs.password
        var hash = passwd + lastHash
        if (PTTPrefs.AppSettings.serverVersion > 0) {
            hash = JavaCompat.sha256(hash)
        }
        return hash
    }

    /**
     * Does nothing without an RPC URI and cancels any earlier login job. The arguments are built
     * inside the coroutine, so they read the preferences and forceTakeover at the time the job
     * runs.
     */
    private fun loginRequest(loginreason: String) {
        val uri = rpcServerUri ?: return

        loginJob?.cancel()

        loginJob = blScope.launch {
            val uid = PTTPrefs.myUserID
            val methodArguments = mapOf(
                "uid" to uid,
                "hash" to calculatePasswordHash(),
                "freshlogin" to true,
                "forceTakeover" to forceTakeover,
                "login_reason" to loginreason,
                "udpport" to 5060,
                "capabilities" to getCapabilities()
            )
            forceTakeover = false

            val respro = RPC.makeRequestOkHttp(
                uri,
                RPC.buildRequest("Registration.LoginRequest", methodArguments, generateID())
            )
            if (!isActive) {
                Ln.i("loginRequest cancelled")
                return@launch
            }
            val result = respro.makeResponse()
            // The PTTError is built even when result.error is null; any code other than OK counts
            // as a failure. The result object goes to DeviceCompat before the error is reported.
            val err = PTTError(result.error, service)
            if (err.code != PTTError.OK) {
                Ln.e("login error: " + result.error + ", " + err)
                DeviceCompat.checkHyteraPin(service, result.resultAsJSONObject)
                service.onLoginError(err)
                return@launch
            }


            // Group activation keys are cleared when the user differs from the last successful
            // login, before onLoginSuccess runs.
            if (PTTPrefs.didUserChange(uid)) {
                Ln.i("User changed since last successful login")
                PTTPrefs.clearGroupActivationKeys()
            }

            withContext(Dispatchers.Main) {
                service.onLoginSuccess(result)
            }
        }
    }

    /**
     * Cancels a pending login. rpcServerUri is cleared on the main thread only after the logout
     * reply, whether or not it succeeded, so requests started in the meantime still use the old
     * URI.
     */
    fun logoutRequest() {
        Ln.d("LogoutRequest")
        val uri = rpcServerUri ?: return
        loginJob?.cancel()

        blScope.launch {
            val respro = RPC.makeRequestOkHttp(
                uri,
                RPC.buildRequest("Registration.LogoutRequest", emptyMap(), generateID())
            )
            val result = respro.makeResponse()
            if (result.error != null) {
                Ln.e("LogoutRequest failed: " + result.error)
            } else {
                Ln.i("LogoutRequest success")
            }
            withContext(Dispatchers.Main) {
                rpcServerUri = null
                service.onLogoutResponse(result)
            }
        }
    }

    /**
     * Sent to the login permission endpoint on a freshly chosen address, not to rpcServerUri, so
     * it works on its own path. The cached ETag makes the request conditional.
     */
    private fun getDomainUsersRequest() {
        val uid = PTTPrefs.myUserID
        Ln.d("Send getDomainUsersRequest")
        if (!FlavorConfigBase.hasFeature(FlavorConfigBase.Features.FETCH_ALL_DOMAIN_USERS)) {
            Ln.d("Not getting users, disabled in build")
            return
        }
        blScope.launch {
            val serverAddr = resolveServerAddr().shuffled().firstOrNull() ?: return@launch
            val uri = getLoginPermissionUri(serverAddr)
            val req = RPC.buildRequest(
                "Contacts.GetDomainUsersRequest",
                hashMapOf("uid" to uid),
                generateID()
            )
            val res = RPC.makeRequestOkHttp(uri, req, cachedEtag ?: "")
            if (res.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Ln.d("domain users unchanged")
                return@launch
            }
            if (res.etag.isNotEmpty()) {
                cachedEtag = res.etag
            }
            val result = res.makeResponse()

            result.resultAsJSONObject?.let {
                // Unchecked cast; a reply without a "users" list throws here.
                val userlist = it["users"] as java.util.ArrayList<Map<String, Any?>>

                // The cap counts every entry examined, skipped ones included. With 10,005 entries,
                // only the first 10,000 are looked at and the rest are dropped.
                var i = 0
                val capacity = 10000
                val domainuserlist = ArrayList<PTTUser>(kotlin.math.min(userlist.size, capacity))
                for (usermap in userlist) {
                    if (++i > capacity) {
                        Ln.e("Found more than $capacity users, interrupting domainUsers add")
                        break
                    }
                    val username = usermap["username"] as? String
                    // Usernames without an '@' are skipped.
                    if (username == null || username.indexOf('@') == -1) {
                        // skip entries without a domain part
                        continue
                    }
                    val nickname = usermap["nickname"] as? String
                    val user = ContactList.getOrCreateUser(service, username)
                    if (!nickname.isNullOrBlank()) {
                        user.setDisplayName(nickname)
                    }
                    domainuserlist.add(user)
                }

                Ln.d("Domain users: $domainuserlist")

                // Replaces the whole domain list. On 304 or a reply without a result object, the
                // existing list is left as it is.
                ContactList.replaceDomainUsers(domainuserlist)
            }
        }
    }

    /**
     * Passes the raw reply to the service, which decides what an invalid session means.
     */
    fun isSessionValidRequest() {
        val uri = rpcServerUri ?: return
        Ln.d("isSessionValidRequest")
        blScope.launch {
            val respro = RPC.makeRequestOkHttp(
                uri,
                RPC.buildRequest("Registration.IsSessionValidRequest", emptyMap(), generateID())
            )
            val result = respro.makeResponse()
            withContext(Dispatchers.Main) {
                service.onIsSessionValidResponse(result)
            }
        }
    }

    /**
     * Like getDomainUsersRequest, it goes to a resolved login permission address. On error it
     * reports code 1 with the message. On success it starts a manual login through
     * PTTService.service and then reports code 2.
     */
    fun resetPassword(password: String) {
        blScope.launch {
            val serverAddr = resolveServerAddr().shuffled().firstOrNull() ?: return@launch
            Ln.d("Send password reset $serverAddr")
            val uri = getLoginPermissionUri(serverAddr)

            val map = hashMapOf("uid" to PTTPrefs.myUserID, "newpassword" to password)

            val respro = RPC.makeRequestOkHttp(
                uri,
                RPC.buildRequest("Registration.ResetPasswordRequest", map, generateID())
            )
            val result = respro.makeResponse()
            withContext(Dispatchers.Main) {
                if (result.error != null) {
                    PTTListeners.onPasswordReset(1, result.error)
                    return@withContext
                }
                Ln.d("resetPassword success")
                // will be relogined
                PTTService.service.doManualLogin("PASSWORD_RESET_SUCCESS")
                PTTListeners.onPasswordReset(2, null)
            }
        }
    }

    /**
     * Maps the configured server name to its resolved IPv4 address strings.
     */
    private val serverAddrs = ConcurrentHashMap<String, List<String>>()

    /**
     * A single timestamp shared by all names; a name with no entry is resolved anyway because its
     * list is null.
     */
    private var addrsLastFetched = 0L

    /**
     * Drops one failed address from the cached list for the current server name. Once the list is
     * empty, the next resolveServerAddr does a new DNS lookup. An address that is not in the list
     * leaves it unchanged.
     */
    internal fun removeResolvedAddr(serverAddr: String) {
        val srv = PTTPrefs.getString(PTTPrefs.PREF_serverAddress).trim()
        if (srv.isBlank()) {
            return
        }
        val current = serverAddrs[srv]
        Ln.w("Removing $serverAddr from $current")
        current ?: return
        val newlist = current.minus(serverAddr)
        serverAddrs[srv] = newlist
        Ln.w("Remaining server list: $newlist")
    }

    /**
     * Blocking DNS lookup, called only from blScope coroutines here. A blank server preference
     * returns authDomain unresolved. Otherwise the cached list is reused unless it is missing,
     * empty or older than one day; only IPv4 addresses are kept. An unknown host or a
     * SecurityException falls back to the server name itself.
     */
    internal fun resolveServerAddr(): List<String> {
        val srv = PTTPrefs.getString(PTTPrefs.PREF_serverAddress).trim()
        if (srv.isBlank()) {
            return listOf(PTTPrefs.authDomain)
        }
        try {
            val current = serverAddrs[srv]
            val fetchdelta =
                (System.currentTimeMillis() - addrsLastFetched)
            val fetchAgeSeconds = fetchdelta / 1000
            Ln.d("Current addrs $current, last fetched $fetchAgeSeconds seconds ago")
            // For example, a list fetched 25 hours ago is 90,000,000 ms old, which is more than
            // 86,400,000 ms, so it is fetched again.
            if (current == null || current.isEmpty() || fetchdelta > DateUtils.DAY_IN_MILLIS) {
                val ips = ArrayList<InetAddress>()
                for (addr in InetAddress.getAllByName(srv)) {
                    if (addr is Inet4Address) {
                        ips.add(addr)
                    }
                }

                val addrs = ips.mapNotNull {
                    it.hostAddress
                }
                Ln.d("INETADDRS fetched $srv: $addrs")
                serverAddrs[srv] = addrs
                addrsLastFetched = System.currentTimeMillis()
            }
            return serverAddrs[srv] ?: listOf(srv)
        } catch (e: UnknownHostException) {
            Ln.e(e, "Unknown server address $srv")
        } catch (s: SecurityException) {
            Ln.e(s, "security")
        }
        return listOf(srv)
    }

    /**
     * Map entries stay in place. Each cancelled job sees isActive as false after its request and
     * exits without reporting.
     */
    fun cancelGroupJoins() {
        for (k in joinJobMap.values) {
            k.cancel()
        }
    }

    /**
     * No active network fails with the no-network message. Wi-Fi turns statistics off and is
     * rejected by the NO_WIFI feature or automatic SIM switching. Mobile turns statistics on with
     * its subtype and lets the phone state listener return a rejection. Every other case,
     * including other network types, is allowed.
     */
    fun isAllowedNetwork(): Pair<Boolean, String> {
        val cm =
            service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = cm.activeNetworkInfo ?: return Pair(false, service.getString(R.string.no_network))
        if (info.type == ConnectivityManager.TYPE_WIFI) {
            Statistics.disable()
            if (FlavorConfigBase.hasFeature(FlavorConfigBase.Features.NO_WIFI)) {
                return Pair(false, service.getString(R.string.wifi_not_allowed))
            }
            if (getValue(PTTPrefs.PREF_autoSimSwitch)) {
                Ln.e("No wifi allowed with auto sim switch on")
                return Pair(false, service.getString(R.string.wifi_not_allowed))
            }
        } else if (info.type == ConnectivityManager.TYPE_MOBILE) {
            Ln.d("Connected to mobile subtype ${info.subtypeName}")
            Statistics.setMobileSubtype(info.subtype)
            Statistics.enable()
            val offervalue = service.myPhoneStateListener?.isForbiddenOperator(service)
            if (offervalue != null) {
                return offervalue
            }
        }
        return okpair
    }
}
