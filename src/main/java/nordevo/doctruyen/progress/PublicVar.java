/*
 * Holds app-wide static constants: a remote config address and four integer values named for
 * loading.
 */
package nordevo.doctruyen.progress;

public class PublicVar {
	public static final String apiConnect = "https://config.example/s/connect/config.txt?dl=0";

	public static final int numload = 1;
	public static final int loadMax = 1;
	public static final int numLoadAg = 0;
	public static final int loadMaxAg = 3;
}
