/*
 * Adds nothing to HotModel: a comic's title, url and cover url.
 */
package nordevo.doctruyen.model;

public class LikeModel extends HotModel {
}
