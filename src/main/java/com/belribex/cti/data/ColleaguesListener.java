/*
 * Callback interface for roster refreshes, subscription changes, and per-colleague presence or
 * avatar updates, each delivered through its own method.
 */
package com.belribex.cti.data;

import android.graphics.Bitmap;

import com.belribex.cti.service.presence.ColleaguePresence;

import java.util.List;

public interface ColleaguesListener {

    void onRosterUpdated();

    void onSubscriptionsChanged(List<Colleague> colleagues);

    void onPresenceChanged(Colleague colleague, ColleaguePresence colleaguePresence);

    void onAvatarChanged(Colleague colleague, Bitmap avatar);

}
