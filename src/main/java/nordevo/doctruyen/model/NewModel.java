/*
 * Same fields as HotModel: title, url and cover url, nothing added.
 */
package nordevo.doctruyen.model;

public class NewModel extends HotModel {
}
