/*
 * Declares an empty class that carries no fields, methods or data.
 */
package nordevo.doctruyen.model;

public class ImageModel {
}
