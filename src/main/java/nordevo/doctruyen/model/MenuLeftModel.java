/*
 * Nothing beyond SearchModel's fields: a title and the url it opens.
 */
package nordevo.doctruyen.model;

public class MenuLeftModel extends SearchModel {
}
