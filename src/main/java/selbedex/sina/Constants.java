/*
 * Holds values shared by the Sina login code. SCOPE, a comma-separated permission list, is passed
 * to WeiboAuth by SinaUtil.
 */
package selbedex.sina;

public interface Constants {
	public static final String APP_KEY = "app_key";
	  /**
     * 应用的回调页。
     */
	public static final String REDIRECT_URL = "redirect_url";
	public static final String SCOPE =
    "email,direct_messages_read,direct_messages_write,"
    + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
    + "follow_app_official_microblog,"
    + "invitation_write";

}
