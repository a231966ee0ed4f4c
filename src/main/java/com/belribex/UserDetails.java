/*
 * Holds one user's account data as plain mutable fields: identity and credentials, contact
 * details, server address lists with failover lists, call options, four per-category UserFeatures
 * sets and one general set. Most members are plain getters and setters. The few with logic build a
 * full JID from a bare extension using the domain of the stored JID, pick the extension that
 * voicemail subscription should use, and build a one-line dump of the text fields. The last of
 * them copies the internal, external and optional whitelist/blacklist feature sets, plus the
 * contact fields, into the app's private SharedPreferences. transferToSettings needs the internal
 * and external feature sets to be set first.
 */
package com.belribex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.belribex.cti2.R;

import java.util.List;

public class UserDetails {

    private String uid;
    private String version;
    private String name;
    private String extension;
    private String externalLinePrefix;
    private String password;
    private String passwordPBX;
    private String xmppPassword	= null;

    private String mobile;
    private String email;
    private String lang;
    private String popup;

    /**
     * Package-private, unlike most fields, so code in com.belribex can read or replace these lists
     * directly, bypassing the logging setters.
     */
    List<String> IPs;
    List<String> PORTs;

    /**
     * Same access as the primary lists, and likewise null until a setter or direct assignment
     * fills them.
     */
    List<String> failoversIPs;
    List<String> failoversPORTs;

    private boolean cwtone = true; // 1 - on presence of a waiting call - to play the tone

    /**
     * Read only by getSubscribeVoiceMail and written together by setSharedVoiceMail.
     */
    private boolean sharedVoiceMailEnabled	=	false;
    private String sharedVoiceMailExt		=	null;

    /**
     * Keeps the default of 5 until setAutodialTimeout is called, which applies no range check.
     */
    private int autodialTimeout	= 5;

    private char GEOD = '#';	// Geographical digit (GEOD)

    private boolean isSaveChatHistory = false;


    /**
     * Stays 0 until setTimeUpdate is called; the unit is whatever the caller passes.
     */
    private long timeUpdate = 0;

    /**
     * The text after the first '@' in this value is the domain getJidFromExtension borrows. While
     * it is null, that method returns null for any bare extension.
     */
    private String jid			=	null;

    /**
     * Held as text and passed through unchanged, like rtpDscp below; both are null until set.
     */
    private String sipDscp 		=	null;
    public String getSipDscp()
    {
        return sipDscp;
    }
    public void setSipDscp( String sipDscp )
    {
        this.sipDscp	=		sipDscp;
    }

    private String rtpDscp 		=	null;
    public String getRtpDscp()
    {
        return rtpDscp;
    }
    public void setRtpDscp( String rtpDscp )
    {
        this.rtpDscp	=		rtpDscp;
    }

    public void setTimeUpdate( long timeUpdate )
    {
        this.timeUpdate = timeUpdate;
    }

    public long getTimeUpdate()
    {
        return timeUpdate;
    }



    public void setJid( String jid )
    {
        this.jid = jid;
    }

    /**
     * Turns a bare extension into a JID by borrowing the stored JID's domain. With jid "100@host"
     * and extension "205" it returns "205@host". An argument that already contains '@' comes back
     * unchanged, and a null argument returns null.
     */
    public String getJidFromExtension( String extension )
    {
        String jid = extension;
        if( jid == null )
            return null;

        if( jid.contains("@") == false )
        {
            // Without a stored JID there is no domain to borrow.
            if( getJid() == null )
                return null;

            // If the stored JID has no '@', split yields one element and index 1 throws, which is
            // caught and mapped to null. With jid "a@b@c" only "b" is used, giving "205@b".
            try
            {
                jid = extension + "@" + getJid().split("@")[1];
            }
            catch( Exception e )
            {
                e.printStackTrace();
                return null;
            }
        }

        return jid;
    }

    public String getJid()
    {
        return jid;
    }


    public void setSaveChatHistory( boolean isSaveChatHistory )
    {
        this.isSaveChatHistory = isSaveChatHistory;
    }

    public boolean isSaveChatHistory()
    {
        return isSaveChatHistory;
    }

    public boolean isCwtone()
    {
        return cwtone;
    }

    public void setCwtone( boolean cwtone )
    {
        this.cwtone = cwtone;
    }

    /**
     * Both values are stored as given. An enabled flag with a null or empty ext still makes
     * getSubscribeVoiceMail fall back to the user's own extension.
     */
    public void setSharedVoiceMail( boolean enabled, String ext )
    {
        sharedVoiceMailEnabled = enabled;
        sharedVoiceMailExt = ext;
    }

    /**
     * Returns the shared extension only when sharing is enabled and a non-empty ext was given. In
     * every other case it returns the user's own extension, which may itself be null.
     */
    public String getSubscribeVoiceMail( )
    {
        if( sharedVoiceMailEnabled == false )
        {
            return extension;
        } else
        {
            if( ( sharedVoiceMailExt == null ) || ( sharedVoiceMailExt.isEmpty() ) )
            {
                return extension;
            } else
            {
                return sharedVoiceMailExt;
            }
        }
    }

    /**
     * Builds one line of space-separated "key: value" pairs, and null fields print as "null".
     * Address lists, feature sets, DSCP values, timeouts, GEOD and cwtone are left out.
     */
    public String getString()
    {
        String str = "uid: " + uid;

        str = str + " version: " + version;
        str = str + " name: " + name;
        str = str + " extension: " + extension;
        str = str + " externalLinePrefix: " + externalLinePrefix;
        str = str + " password: " + password;
        str = str + " passwordPBX: " + passwordPBX;

        str = str + " mobile: " + mobile;
        str = str + " email: " + email;
        str = str + " lang: " + lang;
        str = str + " popup: " + popup;
        str = str + " jid: " + jid;
        str = str + " isSaveChatHistory: " + isSaveChatHistory;

        return str;
    }


    public int getAutodialTimeout()
    {
        return autodialTimeout;
    }



    public void setGEOD( char GEOD )
    {
        this.GEOD = GEOD;
    }

    public char getGEOD()
    {
        return GEOD;
    }



    public void setAutodialTimeout( int autodialTimeout )
    {
        this.autodialTimeout = autodialTimeout;
    }
    /**
     * Logs the list under the LP_CONNECT tag, then stores the caller's list reference itself, so
     * later changes to that list show through getPORTs.
     */
    public void setPORTs( List<String> ports )
    {
        Log.i( "LP_CONNECT", "setPORTs(" + ports + ")" );
        PORTs = ports;
    }
    public List<String> getPORTs()
    {
        return PORTs;
    }


    /**
     * Same as setPORTs: logs under LP_CONNECT and keeps the caller's reference.
     */
    public void setIPs( List<String> ips )
    {
        Log.i( "LP_CONNECT", "setIPs(" + ips + ")" );
        IPs = ips;

    }
    public List<String> getFailoversIPs()
    {
        return failoversIPs;
    }


    /**
     * Logs under LP_CONNECT and keeps the caller's reference, as the primary setters do.
     */
    public void setFailoversPORTs( List<String> ports )
    {
        Log.i( "LP_CONNECT", "setFailoversPORTs(" + ports + ")" );
        failoversPORTs = ports;
    }
    public List<String> getFailoversPORTs()
    {
        return failoversPORTs;
    }


    /**
     * Logs under LP_CONNECT and keeps the caller's reference, as the primary setters do.
     */
    public void setFailoversIPs( List<String> ips )
    {
        Log.i( "LP_CONNECT", "setFailoversIPs(" + ips + ")" );
        failoversIPs = ips;

    }
    public List<String> getIPs()
    {
        return IPs;
    }




    public String getUid()
    {
        return uid;
    }
    public void setUid( String uid )
    {
        this.uid = uid;
    }

    public String getExternalLinePrefix()
    {
        return externalLinePrefix;
    }

    public void setExternalLinePrefix( String externalLinePrefix )
    {
        this.externalLinePrefix = externalLinePrefix;
    }



    public String getVersion()
    {
        return version;
    }
    public void setVersion( String version )
    {
        this.version = version;
    }


    public String getName()
    {
        return name;
    }
    public void setName( String name )
    {
        this.name = name;
    }

    public String getExtension()
    {
        return extension;
    }
    public void setExtension( String extension )
    {
        this.extension = extension;
    }

    public String getPassword()
    {
        return password;
    }
    public void setPassword( String password )
    {
        this.password = password;
    }
    public String getPasswordPBX()
    {
        return passwordPBX;
    }
    public void setPasswordPBX( String passwordPBX )
    {
        this.passwordPBX = passwordPBX;
    }

    public String getXmppPassword() { return xmppPassword;}
    public void setXmppPassword( String xmppPassword){ this.xmppPassword = xmppPassword;}




    public String getMobile()
    {
        return mobile;
    }
    public void setMobile( String mobile )
    {
        this.mobile = mobile;
    }

    public String getEmail()
    {
        return email;
    }
    public void setEmail( String email )
    {
        this.email = email;
    }




    public String getLang()
    {
        return lang;
    }
    public void setLang( String lang )
    {
        this.lang = lang;
    }


    public String getPopup()
    {
        return popup;
    }
    public void setPopup( String popup )
    {
        this.popup = popup;
    }


    /**
     * One feature set per call category. transferToSettings reads the internal and external sets
     * unconditionally, and the whitelist and blacklist sets only when both are set.
     */
    private UserFeatures 	featuresInternal;
    private UserFeatures 	featuresWhitelist;
    private UserFeatures 	featuresBlacklist;
    private UserFeatures 	featuresExternal;

    public UserFeatures getInternalFeatures()
    {
        return featuresInternal;
    }
    public void setInternalFeatures(  UserFeatures features )
    {
        this.featuresInternal = features;
    }

    public UserFeatures getWhitelistFeatures()
    {
        return featuresWhitelist;
    }
    public void setWhitelistFeatures(  UserFeatures features )
    {
        this.featuresWhitelist = features;
    }

    public UserFeatures getBlacklistFeatures()
    {
        return featuresBlacklist;
    }
    public void setBlacklistFeatures(  UserFeatures features )
    {
        this.featuresBlacklist = features;
    }

    public UserFeatures getExternalFeatures()
    {
        return featuresExternal;
    }
    public void setExternalFeatures(  UserFeatures features )
    {
        this.featuresExternal = features;
    }

    /**
     * Writes every flag and value of the category feature sets into the private SharedPreferences
     * file named by the pref_settings_key resource. Each key carries a category prefix: none for
     * internal, "e" for external, "w" for whitelist and "b" for blacklist. A null featuresInternal
     * or featuresExternal throws NullPointerException before commit, so nothing from this call is
     * saved.
     */
    public void transferToSettings( Context context )
    {
        SharedPreferences settings = context.getSharedPreferences( context.getString(R.string.pref_settings_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor	= settings.edit();

        // Boolean switches go under the CheckBox keys, and their matching values go under the
        // EditText keys.
        editor.putBoolean("bfCheckBox",   	      featuresInternal.isBusyCallForwardEnabled());
        editor.putBoolean("ufCheckBox",  		  featuresInternal.isUnavailableCallForwardEnabled());
        editor.putBoolean("ffCheckBox",  		  featuresInternal.isForceCallForwardEnabled());
        editor.putBoolean("mtCheckBox",  		  featuresInternal.isMobilityTimeoutEnabled());
        editor.putBoolean("cwCheckBox",  		  featuresInternal.getCallWaiting());
        editor.putBoolean("REJECTCheckBox",     featuresInternal.isREJECTEnabled());

        editor.putString("bfEditText",  		featuresInternal.getBusyCallForwardValue());
        editor.putString("ufEditText",  		featuresInternal.getUnavailableCallForwardValue());
        editor.putString("ffEditText",  		featuresInternal.getForceCallForwardValue());
        // String.valueOf turns the timeout into text, so every EditText key holds a string.
        editor.putString("mtEditText",  		String.valueOf(featuresInternal.getMobilityTimeoutValue()));

        // Only the external, whitelist and blacklist sets write an activation flag under an Ena
        // key; the internal set has none.
        editor.putBoolean("eEnaCheckBox",   		featuresExternal.isActivated());
        editor.putBoolean("ebfCheckBox",   	      featuresExternal.isBusyCallForwardEnabled());
        editor.putBoolean("eufCheckBox",  		  featuresExternal.isUnavailableCallForwardEnabled());
        editor.putBoolean("effCheckBox",  		  featuresExternal.isForceCallForwardEnabled());
        editor.putBoolean("emtCheckBox",  		  featuresExternal.isMobilityTimeoutEnabled());
        editor.putBoolean("ecwCheckBox",  		  featuresExternal.getCallWaiting());
        editor.putBoolean("eREJECTCheckBox",     featuresExternal.isREJECTEnabled());

        editor.putString("ebfEditText",  		featuresExternal.getBusyCallForwardValue());
        editor.putString("eufEditText",  		featuresExternal.getUnavailableCallForwardValue());
        editor.putString("effEditText",  		featuresExternal.getForceCallForwardValue());
        editor.putString("emtEditText",  		String.valueOf(featuresExternal.getMobilityTimeoutValue()));

        // if there are whitelist/blacklist
        if( ( featuresWhitelist != null ) && ( featuresBlacklist != null ) )
        {
            // This block runs only when both lists are present. If just one is set, neither is
            // written, and keys from an earlier save keep their old values.
            editor.putBoolean("wEnaCheckBox",   		  featuresWhitelist.isActivated());
            editor.putBoolean("wbfCheckBox",   	      featuresWhitelist.isBusyCallForwardEnabled());
            editor.putBoolean("wufCheckBox",  		      featuresWhitelist.isUnavailableCallForwardEnabled());
            editor.putBoolean("wffCheckBox",  		      featuresWhitelist.isForceCallForwardEnabled());
            editor.putBoolean("wmtCheckBox",  		      featuresWhitelist.isMobilityTimeoutEnabled());
            editor.putBoolean("wcwCheckBox",  		      featuresWhitelist.getCallWaiting());
            editor.putBoolean("wREJECTCheckBox",         featuresWhitelist.isREJECTEnabled());


            editor.putString("wbfEditText",  		  featuresWhitelist.getBusyCallForwardValue());
            editor.putString("wufEditText",  		  featuresWhitelist.getUnavailableCallForwardValue());
            editor.putString("wffEditText",  		  featuresWhitelist.getForceCallForwardValue());
            editor.putString("wmtEditText",  		  String.valueOf(featuresWhitelist.getMobilityTimeoutValue()));

            editor.putBoolean("bEnaCheckBox",   		  featuresBlacklist.isActivated());
            editor.putBoolean("bbfCheckBox",   	      featuresBlacklist.isBusyCallForwardEnabled());
            editor.putBoolean("bufCheckBox",  		      featuresBlacklist.isUnavailableCallForwardEnabled());
            editor.putBoolean("bffCheckBox",  		      featuresBlacklist.isForceCallForwardEnabled());
            editor.putBoolean("bmtCheckBox",  		      featuresBlacklist.isMobilityTimeoutEnabled());
            editor.putBoolean("bcwCheckBox",  		      featuresBlacklist.getCallWaiting());
            editor.putBoolean("bREJECTCheckBox",         featuresBlacklist.isREJECTEnabled());

            editor.putString("bbfEditText",  		  featuresBlacklist.getBusyCallForwardValue());
            editor.putString("bufEditText",  		  featuresBlacklist.getUnavailableCallForwardValue());
            editor.putString("bffEditText",  		  featuresBlacklist.getForceCallForwardValue());
            editor.putString("bmtEditText",  		  String.valueOf(featuresBlacklist.getMobilityTimeoutValue()));
        }

        // The contact fields are written to the same file under plain keys, next to the feature
        // keys.
        editor.putString("email",  		  this.email);
        editor.putString("mobile",  		  this.mobile);

        // commit writes all queued edits at once, synchronously on the calling thread.
        editor.commit();
    }

    public UserFeatures getFeatures() {
        return features;
    }

    public void setFeatures(UserFeatures features) {
        this.features = features;
    }

    /**
     * A general feature set kept apart from the four category sets; transferToSettings does not
     * read it.
     */
    private UserFeatures features;
}
