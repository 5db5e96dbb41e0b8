/*
 * Maps each named role in the interface, such as a status badge, a log category or an action icon,
 * to one of eight drawables, so many names share one resource. Callers read the static fields
 * directly; the class is abstract and holds no state of its own. The fields are not final, so an
 * assignment anywhere changes the id every later reader gets.
 */
package app.res;

import com.quabevel.bingwanext.R;

// Drawable resource ids, each the app's generated R value.
public abstract class AppDrawables
{
  /**
   * Upper-case and camel-case names cover the same roles: BADGE_FAILED and badgeFailed both give
   * badge_error, and BADGE_SUCCESS and badgeSuccess both give badge_success.
   */
  public static int BADGE_FAILED = R.drawable.badge_error;
  public static int BADGE_NEUTRAL = R.drawable.badge_neutral;
  public static int BADGE_RESCHEDULED = R.drawable.badge_warning;
  public static int BADGE_SUCCESS = R.drawable.badge_success;
  public static int BADGE_UPGRADED = R.drawable.badge_upgraded;
  /**
   * Pause takes the square icon and resume the round one, the same pairing as pause and play
   * below.
   */
  public static int PAUSE_ICON = R.drawable.icon_square;
  public static int RESUME_ICON = R.drawable.icon_round;
  public static int alreadyRedeemedIcon = R.drawable.icon_square;
  public static int badgeActiveBackground = R.drawable.badge_success;
  public static int badgeAttention = R.drawable.badge_pending;
  public static int badgeError = R.drawable.badge_error;
  public static int badgeExpiredBackground = R.drawable.badge_error;
  public static int badgeFailed = R.drawable.badge_error;
  public static int badgeNeutral = R.drawable.badge_neutral;
  public static int badgePending = R.drawable.badge_pending;
  public static int badgeSuccess = R.drawable.badge_success;
  public static int badgeTopUp = R.drawable.badge_warning;
  public static int badgeUpgraded = R.drawable.badge_upgraded;
  public static int badgeWarning = R.drawable.badge_warning;
  /**
   * The bgStatus backgrounds reuse the badge drawable of the matching outcome.
   */
  public static int bgStatusError = R.drawable.badge_error;
  public static int bgStatusPending = R.drawable.badge_pending;
  public static int bgStatusSuccess = R.drawable.badge_success;
  /**
   * Every log category gets the same round icon, so categories are not told apart by icon.
   */
  public static int categoryDatabase = R.drawable.icon_round;
  public static int categoryLifecycle = R.drawable.icon_round;
  public static int categoryNetwork = R.drawable.icon_round;
  public static int categoryPermissions = R.drawable.icon_round;
  public static int categorySms = R.drawable.icon_round;
  public static int categoryUssd = R.drawable.icon_round;
  public static int foregroundIcon = R.drawable.icon_round;
  public static int iconAlert = R.drawable.icon_round;
  public static int iconBlock = R.drawable.icon_square;
  public static int iconCancel = R.drawable.icon_square;
  public static int iconData = R.drawable.icon_round;
  public static int iconInfo = R.drawable.icon_round;
  public static int iconMinutes = R.drawable.icon_round;
  public static int iconPromotion = R.drawable.icon_round;
  public static int iconShare = R.drawable.icon_round;
  public static int iconSms = R.drawable.icon_round;
  public static int iconUnblock = R.drawable.icon_round;
  public static int noInternetIcon = R.drawable.icon_round;
  public static int notificationIcon = R.drawable.icon_round;
  public static int pause = R.drawable.icon_square;
  public static int play = R.drawable.icon_round;
  public static int redeemedIcon = R.drawable.icon_round;
}
