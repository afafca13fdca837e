/*
 * Only SearchModel's title and url; it declares no members itself.
 */
package nordevo.doctruyen.model;

public class TypeModel extends SearchModel {
}
