/*
 * Adds nothing to SearchModel: just a title and the url it opens.
 */
package nordevo.doctruyen.model;

public class ListModel extends SearchModel {
}
