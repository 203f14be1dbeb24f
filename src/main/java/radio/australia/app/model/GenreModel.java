/*
 * Plain holder of a genre's numeric id and its name.
 */
package radio.australia.app.model;

public class GenreModel {
    private long id;
    private String name;
}
