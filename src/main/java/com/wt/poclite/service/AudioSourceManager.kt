/*
 * Decides, from a set of fields shared by every method, whether incoming audio is played, whether
 * talk-end sounds play, and whether a local talkburst may start. Speech-start callbacks
 * (onGroupSpeechStart, onOneToOneSpeechStart, onOneToOneCallStart) set the preferred or exclusive
 * source, and onAfterSpeechStart records the id-to-name mapping and the current source.
 * canPlayIncomingAudio then tests each arriving source id against that state in a fixed priority
 * order, and onAfterSpeechEnd clears the matching preferred or current source. Mute and
 * active-group calls change the same fields from outside. Because audioSourceNames is written only
 * in onAfterSpeechStart, any lookup by name returns null until that call has run for the id.
 */
package com.wt.poclite.service

import android.util.SparseBooleanArray

import com.wt.poclite.data.ContactList
import com.wt.poclite.data.PTTGroup
import com.wt.poclite.ui.R
import com.wt.poclite.ui.TalkTarget

import fi.wt.media.OneToOneSystemMessages
import fi.wt.media.PresenceStatus

import roboguice.util.Ln

/*
 * Decides which incoming audio sources are played and whether we may start a talkburst.
 */

class AudioSourceManager(private val service: PTTService) {
    
    /**
     * Group id taken from PTTGroup.id in setActiveGroup and compared with donatorGroupName in
     * onGroupSpeechStart to decide whether a group becomes preferred.
     */
    private var activeGroup: String? = null 
    
    /**
     * Set only by clearMutes, as the inverse of clearEmergency. When true, ids in groupAudioIds
     * are dropped and the group talk-end and begin-reception sounds are skipped.
     */
    private var groupsMuted = false
    /**
     * User name, compared with names held in audioSourceNames, whose 1-1 audio alone passes. Set
     * by muteAllExceptUser and cleared by clearMutes.
     */
    @Volatile private var exclusiveOneToOneAudioSourceName : String? = null
    /**
     * Raised by muteAllExceptEmergency and by an emergency broadcast in onGroupSpeechStart.
     * Cleared by clearMutes and clearExclusiveMute.
     */
    private var emergencyAudioMode = false
    /**
     * While not the sentinel, canPlayIncomingAudio passes only this id and skips the mute, busy
     * and preferred checks, once the me-speaking and ambient checks have passed.
     */
    private var exclusiveAudioSource = NO_EXCLUSIVE_AUDIO_SOURCE
    /**
     * Sentinel NO_CURRENT_AUDIO_SOURCE (id 0) means nothing is playing.
     */
    private var currentAudioSource = NO_CURRENT_AUDIO_SOURCE
    /**
     * Shares the NO_CURRENT_AUDIO_SOURCE sentinel with currentAudioSource and is checked before it
     * in canPlayIncomingAudio and onAfterSpeechEnd.
     */
    private var preferredAudioSource = NO_CURRENT_AUDIO_SOURCE

    /**
     * True in either exclusive 1-1 mode or emergency mode. Used by canPlayGroupTalkEnd and by the
     * last branch of isExclusiveOneToOneOrEmergency.
     */
    private fun isExclusiveOneToOneOremergency() = exclusiveOneToOneAudioSourceName != null || emergencyAudioMode
  
    // audio source id -> audio source name
    private val audioSourceNames = LinkedHashMap<Int, String>()
    // time audio was last received from each audio source id
    private val groupEventTimes = LinkedHashMap<Int, Long>()
    /**
     * Ids seen in onGroupSpeechStart. clearMutes does not empty it. Read only for the groupsMuted
     * filter.
     */
    private val groupAudioIds = mutableSetOf<Int>()
    /**
     * Absent keys read as false, so only ids passed to explicitMute count as muted.
     */
    private val mutedAudioSources = SparseBooleanArray(20);

    /**
     * Looks up the name mapped to the current source id. Returns false when there is no current
     * source or when no name is mapped, because uid is non-null.
     */
    fun isCurrentlySpeaking(uid: String): Boolean {
	if (currentAudioSource == NO_CURRENT_AUDIO_SOURCE){return false}
	
	val s = audioSourceNames[currentAudioSource.id]
	Ln.i("Is " + uid + " " + s)
	return uid == s
    }

    /**
     * Checks in this order, and any one of them allows the talkburst: no group-or-user source is
     * playing, the playing id has no name, the name differs from the target, a 1-1 target,
     * dispatcher, priority above 0, group manager. Otherwise it allows only when the last audio on
     * that id is more than 5000 ms old. Example: audio at 10000, now 14000, gives 4000 ms, so the
     * talkburst is refused.
     */
    fun canStartTalkburst(target: TalkTarget, priority: Int): Boolean {
	if (!currentAudioSource.isGroupOrUser) {
	    Ln.d("No current audio source, let's start this")
	    return true
	}
	val targetUri = audioSourceNames[currentAudioSource.id]
	if (targetUri == null) {
	    Ln.e("Could not find source name for stream id " + currentAudioSource)
	    return true
	} else {
	    Ln.i("Someone speaking in " + targetUri + " while we want to start talkburst")
	    if (targetUri != target.uri()) {
		Ln.d("But that wasn't our current group")
		return true
	    }
	    else {
		if (target.isOneToOneCall()) {
		    Ln.d("CALLDEBUG 1-1 call partner already started speaking")
		    return true
		}
		if (PTTPrefs.AppSettings.isDispatcher) {
		    Ln.d("And that is our current target but we're a dispatcher, allowing")
		    return true
		} else if (priority > 0) {
		    Ln.d("And that is our current target but we have requested priority " + priority)
		    return true
		} else {
		    if (target.isGroup) {
			val group = ContactList.getGroup(target)
			if (group?.roleInGroup == GroupRole.GROUPMANAGER) {
			    Ln.d("And we are a group manager, allowing")
			    return true
			}
		    }
		    // Null when no timestamp was ever stored for the id. Execution then falls through to
		    // refusal. Timestamps come from canPlayIncomingAudio and onAfterSpeechStart.
		    val timeSinceLastAudio = groupEventTimes[currentAudioSource.id]?.let {
			switchtime ->
			System.currentTimeMillis() - switchtime
		    }
		    if (timeSinceLastAudio != null) {
			
			// Strictly greater, so exactly 5000 ms is still refused.
			if (timeSinceLastAudio > 5000) {
			    Ln.i("but it's been longer than 5 seconds (" + timeSinceLastAudio + "ms), allowing")
			    return true
			} else {
			    Ln.d("last audio received " + timeSinceLastAudio + "ms ago")
			}
		    }
		}
		Ln.i("And that is our current target, not allowing")
		if (target.isGroup) {
		    Ln.d("sending attempted talkburst message about " + target.uri())
		    // The attempt notice goes out only for group targets, just before the refusal.
		    service.sendOneToOneSystemMessage("TALKBURST_ATTEMPT" + "@" + "server", OneToOneSystemMessages.START_SPEECH_ATTEMPT, target.uri())
		}
		return false
	    }
	}
    }

    /**
     * A match with the exclusive id wins over groupsMuted, exclusive 1-1 or emergency mode, and
     * Busy status. Every other blocking condition returns false.
     */
    fun canPlayGroupTalkEnd (audioSourceId: Int): Boolean {
	return if (isExclusiveAudioSource(audioSourceId)) {
	    Ln.d("Group talkburst from exclusive group, playing talkend")
	true
	} else if (groupsMuted){
	    false
	} else if (isExclusiveOneToOneOremergency()) {
	    false
	} else if (PTTPrefs.status == PresenceStatus.Busy) {
	    false
	} else {
	    Ln.d("Playing talkend")
	    true
	} 
    }

    /**
     * Every condition must pass. The last one delegates to isExclusiveOneToOneOrEmergency, so
     * outside exclusive or preferred matching it plays only in emergency mode.
     */
    fun canPlayOneToOneTalkEnd (audioSourceId: Int, weAreSpeaking: Boolean, caller: String): Boolean {
	return if (PTTPrefs.status == PresenceStatus.Busy) {
	    false
	} else if (weAreSpeaking) {
	    false
	} else if (caller == PTTPrefs.myUserID) {
	    false
	} else if (!isExclusiveOneToOneOrEmergency(caller, audioSourceId)) {
	    false
	} else {true}
    }

    fun audioSourceName(audioSourceId: Int): String? {
	return audioSourceNames.get(audioSourceId)
    }
    
    /**
     * Stores the timestamp before any rejection, so even discarded audio restarts the 5000 ms
     * window in canStartTalkburst. Order of checks: our own talkburst, ambient listening,
     * exclusive id, explicit mute, exclusive user, Busy, muted groups, then preferred or current
     * source.
     */
    fun canPlayIncomingAudio(audioSourceId: Int, target: TalkTarget?, sendEvents: Boolean): Boolean {
	groupEventTimes.put(audioSourceId, System.currentTimeMillis())
	if (PTTService.isMeSpeaking()) {
	    if (target == null || !target.isOneToOneCall()) {
		if (target != null) {
		    Ln.i("Ignoring incoming audio while we're sending talkburst to " + target)
		} else {
		    Ln.e("XXX Ignoring incoming audio but we don't even have a target?")
		}
		return false
	    } else {
		// While we are speaking in a 1-1 call, only audio whose mapped name equals the call target
		// passes. An unmapped id gives null and is rejected.
		val audiosourcename = audioSourceNames[audioSourceId]
		if (audiosourcename != target.uri()) {
		    Ln.i("Ignoring incoming audio from other user " + audiosourcename + " than 1-1 call target " + target.uri() + " when sending talkburst")
		    return false
		}
	    }
	}
	if (service.isAmbientListening()) {
	    Ln.i("Ignoring incoming audio while we're ambient listening")
	    return false
	}

	// The exclusive check comes before the explicit mute check. For that reason explicitMute
	// clears the exclusive source when the ids match.
	if (exclusiveAudioSource != NO_EXCLUSIVE_AUDIO_SOURCE) {
	    if (audioSourceId == exclusiveAudioSource.id) {
		return true
	    } else {
		Ln.i("Audio (" + audioSourceId + ") not the exlusive audio source (" + exclusiveAudioSource + ") DISCARDING")
		return false
	    }
	} else if (mutedAudioSources[audioSourceId]) {
	    Ln.i(" Audio source " + audioSourceId + " set as explicitly muted for now, DISCARDING")
	    return false
	} else if (exclusiveOneToOneAudioSourceName != null) {
	    val targetUri = audioSourceNames[audioSourceId]
	    // Broadcast id -1 passes even when only one user is allowed.
	    if (audioSourceId == BROADCAST_ID.id) {
		Ln.d("Letting broadcast audio through")
		return true
	    } else if (targetUri == exclusiveOneToOneAudioSourceName) {
		Ln.i("Exclusive 1-1 audio source " + exclusiveOneToOneAudioSourceName + " set and this is it: " + audioSourceId)
		return true
	    } else {
		Ln.i("Exclusive 1-1 audio source " + exclusiveOneToOneAudioSourceName + " set but it hasn't contacted us yet and this (" + audioSourceId + ") is not it, DISCARDING")
		return false
	    }
	} else if (PTTPrefs.status == PresenceStatus.Busy) {
	    Ln.i("DNDEBUG status is busy, ignoring incoming audio")
	    return false
	} else if (groupsMuted && groupAudioIds.contains(audioSourceId)) {
	    Ln.i("DNDEBUG groups muted and this is a group audio source id")
	    return false
	}

	Ln.d("Preferred " + preferredAudioSource + " exclusive " + exclusiveAudioSource)
	    
	// With a preferred source set, other ids are discarded except id 0, which the log treats as
	// 1-1 audio.
	if (preferredAudioSource.isGroupOrUser) {
	    if (audioSourceId == preferredAudioSource.id) {
		Ln.d("Audio from preferred source " + preferredAudioSource)
	    } else {
		if (audioSourceId != 0) {
		    Ln.i("Audio (" + audioSourceId + ") not from preferred source (" + preferredAudioSource + ") DISCARDING")
		    return false
		} else {
		    Ln.d("1-1 audio, letting it through although we should mute group")
		}
	    }
        } else if (currentAudioSource.isGroupOrUser) {
	    if (audioSourceId != currentAudioSource.id) {
		Ln.d("This (" + audioSourceId + ") is not our currently playing audio source " + currentAudioSource + ", DISCARDING")
		return false
	    } else {
		Ln.d("This is our currently playing audio source " + currentAudioSource)
	    }
        } else {
	    // No preferred and no current source. Make the new one current so we can mute it later
            Ln.e(" Got audio from " + audioSourceId + ", and there's no current audio source, making it our source with unknown priority")
            // Example: with nothing preferred or current, id 42 becomes current. A later id 43 is
            // then discarded at the current-source check until onAfterSpeechEnd(42) or
            // clearCurrentAudioSource.
            currentAudioSource = AudioSource(audioSourceId, 0, sendEvents)
	}	
	return true
    }

    // One-to-one related speech start
    fun onOneToOneCallStart (audioSourceId: AudioSource, donatorUserID: String): Boolean {
	
	// A donor matching the exclusive user takes over as exclusive even if another exclusive source
	// exists. Otherwise a different existing exclusive source rejects the call. If neither
	// applies, the source becomes preferred only when none is preferred yet.
	if (donatorUserID == exclusiveOneToOneAudioSourceName) {
	    Ln.i("Speech start from exclusive 1-1 call source " + audioSourceId)
	    exclusiveAudioSource = audioSourceId

	} else if ((exclusiveAudioSource != NO_EXCLUSIVE_AUDIO_SOURCE ) &&
		   exclusiveAudioSource != audioSourceId) {
	    Ln.d ("We already had exclusive audio source " + exclusiveAudioSource)
	    return false
	} else {
	    if (preferredAudioSource == NO_CURRENT_AUDIO_SOURCE) {
		Ln.d("No preferred or exclusive audio source, this is a 1-1 call so let's make this one (" + audioSourceId + ") preferred")
		preferredAudioSource = audioSourceId
	    }
	}
	return true
    }
    
    // One-to-one related speech start
    fun onOneToOneSpeechStart (audioSourceId: AudioSource, donatorUserID: String): Boolean {

	// Broadcast skips the busy and me-speaking checks. Both of those checks reply USER_BUSY to the
	// donor before rejecting.
	if (audioSourceId == BROADCAST_ID) {
	    Ln.i("Incoming broadcast")
	    preferredAudioSource = BROADCAST_ID
	} else if (PTTPrefs.status == PresenceStatus.Busy) {
	    Ln.i("DNDEBUG Ignoring incoming 1-1 because we're DnD")
	    service.sendOneToOneSystemMessage(donatorUserID, OneToOneSystemMessages.USER_BUSY)
	    return false
	} else if (PTTService.isMeSpeaking()) {
	    Ln.i("Me speaking, not accepting 1-1")
	    service.sendOneToOneSystemMessage(donatorUserID, OneToOneSystemMessages.USER_BUSY)
	    return false
	} else {
	    if (donatorUserID == exclusiveOneToOneAudioSourceName) {
		Ln.i("Speech start from exclusive 1-1 source " + audioSourceId)
		exclusiveAudioSource = audioSourceId
	    } else if ((exclusiveAudioSource != NO_EXCLUSIVE_AUDIO_SOURCE ) && exclusiveAudioSource != audioSourceId) {
		Ln.d ("We already had exclusive audio source " + exclusiveAudioSource)
		return false
	    } else if (exclusiveOneToOneAudioSourceName != null && donatorUserID != exclusiveOneToOneAudioSourceName) {
		Ln.d ("We already had exclusive audio source name " + exclusiveOneToOneAudioSourceName)
		return false
	    } else {
		if (preferredAudioSource == NO_CURRENT_AUDIO_SOURCE) {
		    Ln.d("No preferred or exclusive audio source, this is 1-1 let's make this one preferred: " + audioSourceId)
		    preferredAudioSource = audioSourceId
		}
	    }
	}
	return true
    }

    
    // Group related speech start
    fun onGroupSpeechStart (donatorGroupName: String, audioSourceId: AudioSource, cumulated: Boolean)  {
	Ln.d("onGroupSpeechStart " + donatorGroupName + " " + audioSourceId + " " + cumulated)
	// Recorded before branching, so broadcast and broadcast-group ids also count as group audio
	// for the groupsMuted filter.
	groupAudioIds.add(audioSourceId.id)

	// An emergency broadcast becomes exclusive without a begin-reception sound. A broadcast group
	// plays the sound even when groups are muted.
	if (audioSourceId.isBroadcast) {
	    Ln.i("Emergency broadcast")
	    this.exclusiveAudioSource = audioSourceId
	    this.emergencyAudioMode = true
	} else if (audioSourceId.isBroadcastGroup) {
	    Ln.i("Broadcast group, setting it exclusive")
	    exclusiveAudioSource = audioSourceId
	    service.play (R.raw.beginreception_s16)
	} else if (donatorGroupName == this.activeGroup) {
	    // A cumulated start leaves preferredAudioSource unchanged.
	    if (cumulated) {
		Ln.i("speech start from preferred group but we're already speaking, possible FD-call")
	    } else {
		Ln.i("Speech start from preferred group " + activeGroup + ", saving " + audioSourceId + " as preferred audio source")
		preferredAudioSource = audioSourceId
		if (groupsMuted) {
		    Ln.d("Groups muted, not playing beginreception")
		} else if (exclusiveOneToOneAudioSourceName == null) {
		    Ln.d("no exclusive 1-1 audio source, let's play beginreception")
		    service.play (R.raw.beginreception_s16)
		} else {
		    Ln.d("we had exclusive audio source " + exclusiveOneToOneAudioSourceName + ", not playing beginreception for group")
		}
	    }
	} else {
	    Ln.d("Speech start from another group, current: " + preferredAudioSource )
	}
    }
    


    fun onAfterSpeechStart (audioSourceId: AudioSource, donatorGroupName: String, sendEvents: Boolean = false): Boolean  {
	// Also refreshes the timestamp used by canStartTalkburst. This is the only place a name
	// mapping is written, and only for group-or-user sources.
	groupEventTimes.put(audioSourceId.id, System.currentTimeMillis())
	var playingAudioFromThisSource = false

	    
	// We must have some current target so we can mute it later. If we don't have one, make this the one
	if (!currentAudioSource.isGroupOrUser) {
	    Ln.d("No current audio source, making this one it: " + audioSourceId)
	    currentAudioSource = audioSourceId
	}
	
	if (audioSourceId.isGroupOrUser) {
	    val previousName = audioSourceNames.put(audioSourceId.id, donatorGroupName)
	    if (previousName == null) {
		Ln.d("Adding audio source mapping " + audioSourceId + " = " + donatorGroupName)
	    }
	}
	// When Busy, the result is false and a toast is shown, unless PREF_mapOnly is set. In that
	// case the normal decision below runs.
	if (PTTPrefs.status == PresenceStatus.Busy && !PTTPrefs.getBoolean(PTTPrefs.PREF_mapOnly)) {
            PTTListeners.showToast(R.string.DnDIncomingMuted)
        } else {
	    // sendEvents is passed as the cumulated argument.
	    playingAudioFromThisSource = willWePlayAudioFromThisSpeechStart(donatorGroupName, sendEvents)
	}
	return playingAudioFromThisSource
    }


    // Called when we know who is sending audio to us and want to find out if those reports are extraneous or not
    private fun willWePlayAudioFromThisSpeechStart(donatorGroupName: String, cumulated: Boolean): Boolean {

	if (exclusiveOneToOneAudioSourceName != null) {
	    if (donatorGroupName == exclusiveOneToOneAudioSourceName) {
		return true
	    } else {
		return false
	    }
	} else {
	    // Without an exclusive user, returns false only when the start is cumulated and groups are
	    // muted.
	    return !cumulated || !groupsMuted	
	}
    }


    /**
     * Branch order matters: a matching broadcast-group exclusive first, then preferred, broadcast
     * id, and current. While a preferred source exists, the end of any other id changes nothing.
     * An exclusive source that is not a broadcast group stays in place here.
     */
    fun onAfterSpeechEnd(audioSourceId: Int) {
        Ln.d("onAfterSpeech end current " + currentAudioSource + " preferred " + preferredAudioSource + " exclusive " + exclusiveAudioSource)
        if (exclusiveAudioSource.isBroadcastGroup && audioSourceId == exclusiveAudioSource.id) {
            Ln.i("Talkburst ended in broadcast group, clearing exclusive")
            exclusiveAudioSource = NO_EXCLUSIVE_AUDIO_SOURCE
            currentAudioSource = NO_CURRENT_AUDIO_SOURCE
        } else if (preferredAudioSource.isGroupOrUser) {
            if (preferredAudioSource.id == audioSourceId) {
                Ln.i("Talkburst ended in preferred audio source " + preferredAudioSource)
                preferredAudioSource = NO_CURRENT_AUDIO_SOURCE
                currentAudioSource = NO_CURRENT_AUDIO_SOURCE
            } else {
                Ln.i("Talkburst ended in ignored audio source (" + audioSourceId + "), preferred audio source still ongoing: " + preferredAudioSource)
            }
        } else if (audioSourceId == BROADCAST_ID.id) {
            // Clears both preferred and current, so the next audio can become current in
            // canPlayIncomingAudio.
            Ln.i("Broadcast ended")
            preferredAudioSource = NO_CURRENT_AUDIO_SOURCE
            currentAudioSource = NO_CURRENT_AUDIO_SOURCE
        } else if (currentAudioSource.isGroupOrUser) {
            if (currentAudioSource.id == audioSourceId) {
                Ln.i("Talkburst ended in current audio source " + currentAudioSource + " exclusive is " + exclusiveAudioSource)
                if (currentAudioSource == exclusiveAudioSource) {
                    if (currentAudioSource.isBroadcastGroup) {
                        Ln.d("That was broadcast group, let's clear exclusive")
                        exclusiveAudioSource = NO_EXCLUSIVE_AUDIO_SOURCE
                    } else {
                        Ln.e("XXX Speech ended in unknown exclusive audio source?")
                    }
                }
                currentAudioSource = NO_CURRENT_AUDIO_SOURCE
            } else {
                Ln.i("Talkburst ended in ignored audio source (" + audioSourceId + "), current audio source still ongoing: " + currentAudioSource)
            }
        } else {
            Ln.i("CALLDEBUG Talkburst ended in audio source " + audioSourceId)
        }
    }


    

    //=========================== Calls ======================================

    
    fun canHandleCallAlert(donatorInternalName: String): Boolean {
	// Headless devices always refuse. Otherwise the alert is refused only when a different
	// exclusive user is already set.
	if (DeviceCompat.isHeadless) {
            Ln.e("Call alert disabled for headless devices")
            return false
        }
	
	else if (exclusiveOneToOneAudioSourceName != null && exclusiveOneToOneAudioSourceName != donatorInternalName) {
	    Ln.e("but 1-1 mode already up with " + exclusiveOneToOneAudioSourceName + ", TODO send error response instead of just not answering")
            return false
        }
	return true
    }

    // 1-1 and emergency equivalent
    fun isExclusiveOneToOneOrEmergency(donatorName: String, audioSource: Int): Boolean {
	if (exclusiveOneToOneAudioSourceName != null) {
	    if (donatorName == exclusiveOneToOneAudioSourceName) {
		Ln.d("Audio from exclusive audio source name " + donatorName)
		return true
	    } else {
		Ln.i("Audio " + donatorName + " not from exclusive " + exclusiveOneToOneAudioSourceName)
		return false
	    }
	} else if ((exclusiveAudioSource != NO_EXCLUSIVE_AUDIO_SOURCE)) {
	    if (audioSource == exclusiveAudioSource.id) {
		Ln.d("Audio from exclusive audio source " + exclusiveAudioSource)
		return true
	    } else {
		Ln.d("Audio " + audioSource + " not from exclusive " + exclusiveAudioSource)
		return false
	    }
	} else if (audioSource == preferredAudioSource.id) {
	    Ln.d("Audio from preferred source " + preferredAudioSource)
	    return true
	} else {
	    Ln.d("isExclusive " + isExclusiveOneToOneOremergency() + " sourcename " + exclusiveOneToOneAudioSourceName + " == " + donatorName + " ?")
	    return isExclusiveOneToOneOremergency() || exclusiveOneToOneAudioSourceName == donatorName
	}
    }
	
    /**
     * Resets exclusivity and explicit mutes. Preferred, current, name mappings and groupAudioIds
     * are left alone. clearMutes(false) leaves groupsMuted true, while the default leaves it
     * false.
     */
    fun clearMutes(clearEmergency: Boolean = true) {
	Ln.d ("clearing mutes, groups: " + clearEmergency)
	mutedAudioSources.clear()
	exclusiveAudioSource = NO_EXCLUSIVE_AUDIO_SOURCE
	exclusiveOneToOneAudioSourceName = null
	emergencyAudioMode = false
	groupsMuted = !clearEmergency
    }

    private fun isExclusiveAudioSource(groupHash: Int) = exclusiveAudioSource.id == groupHash
    
    /**
     * Unlike clearMutes, keeps the exclusive user name and explicit mutes.
     */
    fun clearExclusiveMute() {
	Ln.d("clearExclusiveMute")
	exclusiveAudioSource = NO_EXCLUSIVE_AUDIO_SOURCE
	emergencyAudioMode = false
    }

    /**
     * clearMutes runs with its default, so groups are unmuted first. A null group returns before
     * preferredAudioSource is reset. currentAudioSource is not changed.
     */
    fun setActiveGroup(previewGroup: PTTGroup?, newAudioSource: AudioSource?) {
	Ln.d("Set active group: " + previewGroup + " " + newAudioSource)
	clearMutes()
	
	if (previewGroup == null) {
	    activeGroup = null
	    return
	} else {
	    activeGroup = previewGroup.id 
	    // When we go to a new group, we have no preference which to move to
	    preferredAudioSource = NO_CURRENT_AUDIO_SOURCE
	}
	// if user is in broadcast group, mute all other groups
	if (newAudioSource != null && newAudioSource.isBroadcastGroup) {
	    Ln.d("It's a broadcast group so let's make it exclusive")
	    exclusiveAudioSource = newAudioSource
	}
    }

    /**
     * Same as muteAllExcept, plus emergency mode, which blocks group talk-end sounds.
     */
    fun muteAllExceptEmergency(hashcode: Int, broadcast: Boolean) {
	muteAllExcept(hashcode, broadcast)
	emergencyAudioMode = true
    }

    fun muteAllExcept(hashcode: Int, broadcast: Boolean) {	
	Ln.d("Muting all audio except " + hashcode)
	// Skips rebuilding when the id already matches, so an existing exclusive AudioSource, for
	// example a broadcast group set in onGroupSpeechStart, keeps its own fields.
	if (exclusiveAudioSource.id != hashcode) {
	    exclusiveAudioSource = AudioSource(hashcode, 0, broadcast)
	}
    }

    fun muteAllExceptUser(donatorUser: String) {
	Ln.i("Muting all except user " + donatorUser + " current " + currentAudioSource)
	
	// The name is stored even when that user is silent. The exclusive source is then set later by
	// onOneToOneSpeechStart or onOneToOneCallStart from that user.
	exclusiveOneToOneAudioSourceName = donatorUser
	
	if (isCurrentlySpeaking(donatorUser)) {
	    exclusiveAudioSource = currentAudioSource
	}
	
    }
    
    /**
     * Clears a matching exclusive id first. Otherwise the exclusive branch in
     * canPlayIncomingAudio, checked before mutes, would keep playing it.
     */
    fun explicitMute(hashcode: Int) {
	Ln.d("Muting audio source " + hashcode)
	if (hashcode == exclusiveAudioSource.id) {
	    exclusiveAudioSource = NO_EXCLUSIVE_AUDIO_SOURCE
	}
	mutedAudioSources.put(hashcode, true)
    }

    /**
     * False for ids never passed to explicitMute.
     */
    fun isExplicitlyMuted(hashcode: Int) = mutedAudioSources[hashcode]
	
    /**
     * Leaves preferredAudioSource, so a preferred source still filters audio.
     */
    fun clearCurrentAudioSource() {
	Ln.d("Clearing audio source")
	currentAudioSource = NO_CURRENT_AUDIO_SOURCE

    }

    /**
     * Sentinel ids: -1024 for no exclusive source, -1 for broadcast, 0 for no current or preferred
     * source. BROADCAST_ID is compared by id in canPlayIncomingAudio and onAfterSpeechEnd, and by
     * equality in onOneToOneSpeechStart.
     */
    companion object {
	 /* no exclusive source set */
	private val NO_EXCLUSIVE_AUDIO_SOURCE = AudioSource(-1024, 0, false)
	val BROADCAST_ID = AudioSource(-1, 255, false)
	
	/* This is a known audio id so we know that we are not speaking now */
	val NO_CURRENT_AUDIO_SOURCE = AudioSource(0, 0, false)
    }

}
