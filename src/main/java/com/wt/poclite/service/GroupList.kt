package com.wt.poclite.service

import com.squareup.moshi.JsonDataException
import com.wt.poclite.data.ContactList
import com.wt.poclite.ui.R
import fi.wt.android.MyPhoneStateListener
import fi.wt.json.RPC
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.io.use
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import roboguice.util.Ln

object GroupList {
    private var gulistJob : Job? = null

    fun cancelGet() = gulistJob?.cancel()

    fun getGroupList(service: PTTService) {
        val groupRoot = PTTPrefs.AppSettings.groupRoot ?: return

        Ln.i("GUDEBUG get list " + groupRoot + "/GroupList.php")

        emergencyGroup = null
        homeGroup = null
        // Cancelling only marks the old job; a blocking execute() already in flight keeps running,
        // so the isActive check below is what stops a stale response from being applied.
        cancelGet()
        gulistJob = glScope.launch {
            // user_id: The SIP number of the user (username, phone number)
            // password: Password of the user
            // iccid: SIM card identifier
            val request = GroupListRequest(
                PTTPrefs.myUserID,
                PTTPrefs.password,
                "GroupList",
                MyPhoneStateListener.iccid.value ?: "", "i"+PTTPrefs.installationID,
            )
            val requestBody =
                RPC.moshi.adapter(GroupListRequest::class.java).toJson(request).toRequestBody(PTTBL.JSON)

            var json = "" // string response json blob

            try {
                val request2 = Request.Builder()
                    .url("$groupRoot/GroupList.php")
                    .post(requestBody)
                    .build()

                // Reset before the request so that any failure below leaves it false and triggers
                // the retry at the end.
                groupsFetched = false // we've starting to fetch them
                PTTBL.okHttpClientCall(request2).execute().use { response -> // automatic close
                    if (!isActive) {
                        Ln.d("grouplist get no longer active")
                        return@launch
                    }

                    if (!response.isSuccessful) throw IOException("Unexpected code $response")
                    json = response.body!!.string() // string json blob
                    val parsedResponse = RPC.moshi.adapter(GroupListRoot::class.java).fromJson(json) ?: throw IOException("Bad body $json")

                    // now we have parsed JSON with relevant info, now
                    // interpret this and manage the static group list
                    // also save preferences if needed, including
                    // the auto-set home group thing

                    /*
                        When downloading a new grouplist,
                        - the groups in the list should be added if not added yet
                        - the role of each group should be updated
                        - the home group designation should be updated
                        - the user list should be updated
                     */

                    PTTPrefs.clearAutoJoinGroups()
                    val myUserID = PTTPrefs.myUserID


                    for (group in parsedResponse.items) {
                        if (group.isValid) {
                            var groupName = group.uri
                            if (groupName.startsWith("sip:"))
                                // For example, "sip:team@host" becomes "team@host", so names match
                                // with or without the prefix.
                                groupName = groupName.substring(4)

                            if (group.emergencygroup)
                                emergencyGroup = groupName
                            val groupObj = ContactList.getOrCreateGroup(service, groupName)
                            // Find this user's entry by "uid". If the user is not listed, me is
                            // null and the role falls back to NORMAL.
                            val me = group.members.firstOrNull { it["uid"] == myUserID}
                            groupObj.roleInGroup = try {
                                // valueOf matches the enum constant name, so an unknown role
                                // string also ends up as NORMAL through the catch.
                                GroupRole.valueOf((me?.get("role") as? String) ?: GroupRole.NORMAL.value)
                            } catch(_: IllegalArgumentException) {
                                GroupRole.NORMAL
                            }
                            groupObj.setDisplayName(group.displayname)
                            groupObj.groupType = group.grouptype
                            groupObj.homegroupTimerValue = group.homegrouptimer ?: 0
                            group.parseFences(groupObj)
                            groupObj.broadcastIntents = group.parseBroadcastIntents()
                            groupObj.joingreeting = group.joingreeting

                            // Fenced groups never become the home group and are never auto-joined,
                            // even when the server flags them.
                            if (!groupObj.isLeaveJoinFenced) {
                                if (group.homegroup) {
                                    homeGroup = groupName
                                }
                                if (group.autologin)
                                    PTTPrefs.addToAutojoinGroups(groupName)
                            }
                            ContactList.addToGrouplist(groupObj)
                        } else {
                            Ln.e("GUDEBUG Invalid item $group")
                        }
                    }
                    Ln.d("CLDEBUG contacts ${parsedResponse.contacts}")
                    ContactList.addServerContacts(service, parsedResponse.contacts)
                    // After a success the next failure starts the backoff again from 2 seconds.
                    service.bl.retryUpdateWaitTime = 0
                    // This is set only after every group and contact has been applied. An
                    // exception earlier in the loop leaves it false, so a retry is scheduled.
                    groupsFetched = true
                    // after successful fetch, join groups that need to be joined
                    if (service.isLoggedIn) {
                        service.joinAllGroups()
                    } else {
                        Ln.d("GUDEBUG group-list requests are done but we've not logged in yet")
                    }
                    // glScope runs on IO, so listeners are switched to the main thread.
                    withContext(Dispatchers.Main) {
                        PTTListeners.onUpdateGroups()
                    } // when we're in main, fine to call onupdate too
                } // end using response
            } catch (e: IOException) {
                Ln.e(e, "GUDEBUG gulist get failed")
            } catch (e: IllegalArgumentException) { // thrown by .url() if malformed if corrupt config
                Ln.e(e, "GUDEBUG request failed, maybe bad url? $groupRoot")
            } catch (e: JsonDataException) {
                Ln.e(e, "GUDEBUG bad json or wrong pasword: $json")
            } catch(e: ExceptionInInitializerError) {
                Ln.e(e, "Too old device?")
                PTTListeners.showToast(R.string.NotSupportedOnDevice)
            }

            if (!groupsFetched) {
                Ln.d("GUDEBUG failed for whatever reason")
                val bl = service.bl
                // Keep retrying, with the wait growing by 2 seconds up to about 30 seconds
                if(bl.retryUpdateWaitTime < 30000)
                    bl.retryUpdateWaitTime += 2000
                Ln.e("GUDEBUG group list get failed, retrying in "+bl.retryUpdateWaitTime/1000+" seconds")
                service.handler.postDelayed(bl.retryUpdateRunnable, bl.retryUpdateWaitTime.toLong())
            }
        }
    }

    /**
     * Dispatchers.IO is used because execute() blocks the thread.
     */
    private val glScope = CoroutineScope(Dispatchers.IO)
    var groupsFetched = false // whether we've fetched
        private set
    var emergencyGroup : String? = null
    var homeGroup : String? = null
    @JvmName("homeGroupId") fun getHomeGroup() = homeGroup
}
