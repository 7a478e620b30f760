/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package ru.bribelia.eda.businesslayer.database;

public class FavoriteDTO {
}
