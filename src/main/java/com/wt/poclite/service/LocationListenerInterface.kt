package com.wt.poclite.service

import com.wt.poclite.data.PTTUser

/**
 * Screens that show users on a map register with PTTService.addLocationListener to hear of new
 * user locations.
 */
interface LocationListenerInterface {
    /** One user's location changed. */
    fun updateUsersLocation(user: PTTUser)

    /** These users' locations changed; the collection may be empty. */
    fun updateUsersLocation(users: Collection<PTTUser>)
}
