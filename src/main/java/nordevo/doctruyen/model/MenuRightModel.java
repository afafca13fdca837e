/*
 * Holds only SearchModel's title and url, with no field of its own.
 */
package nordevo.doctruyen.model;

public class MenuRightModel extends SearchModel {
}
