/*
 * Carries only what HotModel has: a title, its url and a cover url.
 */
package nordevo.doctruyen.model;

public class DownLoadModel extends HotModel {
}
