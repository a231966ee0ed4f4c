/*
 * Holds an image Uri and a Linphone address for a user.
 */
package org.linphone;

import android.net.Uri;

import org.linphone.core.LinphoneAddress;

public class UserInfoSet {
 public Uri imgUri;
 LinphoneAddress address;
}
