/*
 * Keeps the signed-in member's session in the app's default preferences: username, member id,
 * authorization token, membership expiry and the time of the last successful authentication.
 * updateMembershipInformation writes these from a server reply, logOutMember clears all five and
 * expireMember clears all but the username. The validity checks read the stored strings back and
 * compare them with the current time, parsing with the pattern used to write the last-auth time.
 * member() hands out one shared instance.
 */
package org.zalnorix.acog;

import android.content.Context;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.MOBLMemberInterface;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ACOGMember implements MOBLMemberInterface
{
  Context context;
  /**
   * Every accessor reads straight from preferences under these keys, so no value is cached in the
   * object.
   */
  private static final String kUsername = "ACOGMember/username";
  private static final String kUserid = "ACOGMember/userid";
  private static final String kAuthorizationToken = "ACOGMember/authorizationToken";
  private static final String kMemberExpiry = "ACOGMember/memberExpiry";
  private static final String kLastSuccessfulAuth = "ACOGMember/lastSuccessfulAuth";

  private static ACOGMember member = null;

  public ACOGMember()
  {
    this.context = FMSApplication.appContext();
  }

  public String username() { return FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kUsername); }

  public String authorizationToken() { return FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kAuthorizationToken); }

  public void logout() { logOutMember(); }

  public String userid() {
    return FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kUserid);
  }

  public String memberExpiry() {
    return FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kMemberExpiry);
  }

  public String lastSuccessfulAuth() {
    return FMSPreferences.preferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kLastSuccessfulAuth);
  }

  /**
   * Writes username, id, expiry, last-auth time and token in that order; a missing acog_id,
   * member_expire_date or token key throws into the empty catch, leaving the keys written before
   * it updated and the rest unchanged.
   */
  public void updateMembershipInformation(String username, JSONObject replyObj) {
    try {
      FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kUsername, username);
      FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kUserid, (String) replyObj.getString("acog_id"));
      FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kMemberExpiry, (String) replyObj.getString("member_expire_date"));

      String format = "yyyy-MM-dd'T'HH:mm:ss";
      SimpleDateFormat now = new SimpleDateFormat(format);
      // The time is formatted in the device's default time zone with no offset in the text, and
      // isValidUser parses it back the same way.
      FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kLastSuccessfulAuth, now.format(new Date()));
      FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, kAuthorizationToken, (String) replyObj.getString("token"));
    } catch (Exception e) {
      // NOP
    }
  }

  public void logOutMember() {
    String[] prefs = {
      kAuthorizationToken,
      kUserid,
      kUsername,
      kMemberExpiry,
      kLastSuccessfulAuth
    };
    for (int i = 0; i < prefs.length; ++i) {
      // Every key, the username included, is set to null.
      FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, prefs[i],null);
    }
  }

  /**
   * Same as logOutMember except the username is kept.
   */
  public void expireMember() {
    String[] prefs = {
      kAuthorizationToken,
      kUserid,
      kMemberExpiry,
      kLastSuccessfulAuth
    };
    for (int i = 0; i < prefs.length; ++i) {
      FMSPreferences.setPreferenceString(FMSPreferences.DEFAULT_PREFERENCES_NAME, prefs[i],null);
    }
  }

  /**
   * Offline validity check that reads through the shared instance rather than this one; returns
   * false when no last-auth time is stored or either date fails to parse.
   */
  public boolean isValidUser() {
    boolean isValid = false;
    String lastLogon = member.lastSuccessfulAuth();
    String expire = member.memberExpiry();

    String format = "yyyy-MM-dd'T'HH:mm:ss";
    DateFormat formatter = new SimpleDateFormat(format);
    Date now = new Date();
    boolean lastAuth = false;

    if (lastLogon.length() != 0) {
      lastAuth = true;
    }

    if (lastAuth == true) {
      try {
        Date lastLogonDt = formatter.parse(lastLogon);

        // Check to see if member is elegible for expiry warning.
        Date expireDt = formatter.parse(expire);
        // The point ten days before expiry, where the expiry warning window begins; 24 * 3600000
        // is one day in milliseconds.
        Date test = new Date(expireDt.getTime()-(24 * 3600000) * 10);

        long lastLogonInt = (now.getTime() - lastLogonDt.getTime());
        long warning=test.getTime()-lastLogonDt.getTime();
        long warnTime = now.getTime()-test.getTime();
        long expireCountDown = expireDt.getTime()-now.getTime();

        // check to for offline login valid.
        if (lastLogonInt <= 30L*(24 * 3600000) && (warnTime <= 0 || warning <= 0) && expireCountDown >= (24 * 3600000) ) {
          // Reached when the last sign-in is at most 30 days old, the expiry is at least one day
          // away, and either the warning window has not started or the last sign-in fell inside
          // it. With expiry at day 20 the window starts at day 10: now at day 12 with a last
          // sign-in at day 5 fails, while a last sign-in at day 11 passes.
          isValid = true;
        }
      } catch (Exception e) {

      }
    }
    return isValid;
  }

  /**
   * Judged by the stored membership expiry: returns false only when that date parses and lies
   * after now, so a missing or unparsable date counts as expired.
   */
  public boolean isTokenExpire(){
    boolean isExpire=true;

    try {
      String format = "yyyy-MM-dd'T'HH:mm:ss";
      DateFormat formatter = new SimpleDateFormat(format);
      Date now = new Date();
      Date expiry= formatter.parse(memberExpiry());

      if(expiry.after(now)){
        isExpire=false;
      }

    } catch (Exception e) {

    }

    return isExpire;
  }

  public boolean isTokenExist(){
    // True only when the stored token is non-empty.
    if(authorizationToken().length()!=0){
        return true;
    }else{
      return false;
    }
  }

  /**
   * Created on the first call and returned on every later one; isValidUser reads its dates through
   * this instance.
   */
  public static ACOGMember member()
  {
    if (member == null) {
      member = new ACOGMember();
    }
    return member;
  }
}
