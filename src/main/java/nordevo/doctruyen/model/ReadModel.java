/*
 * A HotModel with no extra state: title, url and cover url.
 */
package nordevo.doctruyen.model;

public class ReadModel extends HotModel {
}
