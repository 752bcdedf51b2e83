package com.core.base.providers.local;

import com.core.base.utils.DataBaseElementsHelper.OrderClause;
import com.core.base.utils.DataBaseElementsHelper.WhereClause;

import java.util.ArrayList;

/**
 * Interface that defines the main actions needed for a local data provider. All local data provider should
 * implement these methods.
 * @param <T>: T item that will be stored locally.
 */
public interface BaseLocalDataProvider<T> {

    /**
     * Method that counts how many elements of type T are in this local data provider.
     * @return: The number of elements of type T that have been stored.
     */
    int countAll();

    /**
     * Method that counts how many elements of type T match a series of conditions and pass that clauses passed as a
     * parameter.
     * @param whereClauses: A list of conditions that will be verified against stored items.
     * @return: The number of elements of type T that have matched the conditions.
     */
    int countWhere(ArrayList<WhereClause> whereClauses);

    /**
     * Method that returns the first element of type T stored.
     * @return: The first element of the type T stored.
     */
    T getFirst();

    /**
     * Method that returns the last element of type T stored.
     * @return: The last element of the type T stored.
     */
    T getLast();

    /**
     * Method that returns all elements of type T stored.
     * @return: A arraylist of elements of type T, could be empty if no items of this type are stored.
     */
    ArrayList<T> getAll();

    /**
     * Method that returns all elements of type T stored, that match the conditions and the clauses specified by the
     * parameters.
     * @param whereClauses: A list of conditions that will be verified against stored items.
     * @param orderBy: An order direction clause that can be null and specifies how the returned items will be retrieved.
     * @return A list of elements of type T that matched the conditions passed.
     */
    ArrayList<T> getWithConditions(ArrayList<WhereClause> whereClauses, OrderClause orderBy);

    /**
     * Method that returns all elements of type T stored, that match the conditions and the clauses specified by a series
     * of parameters.
     * @param whereClauses: A list of conditions that will be verified against stored items.
     * @param orderClause: An order direction clause that can be null and specifies how the returned items will be retrieved.
     * @param limit: An integer that limits the count of returned items.
     * @return A list of elements of type T that matched the conditions passed.
     */
    ArrayList<T> getWithConditionsAndLimit(ArrayList<WhereClause> whereClauses, OrderClause orderClause, int limit);

    /**
     * Method that inserts a new item of type T in the local data store.
     * @param model: An element of type T that is to be inserted in the local store.
     * @return The id of the newly inserted element.
     */
    long insert(T model);

    /**
     * Method that updates locally stored items of type T that match the condition specified by the parameter where.
     * @param model: A new element of type T that is to be stored locally.
     * @param where: A string value that specified the conditions that have to be matched. A ? can be used to replace
     *             the wildcard clause that will be supplied in the next parameter.
     * @param whereArgs: A list of strings that will be used for the wildcard clause, specified in the where parameter.
     */
    void update(T model, String where, String[] whereArgs);

    /**
     * Method that deletes locally stored items that match the conditions specified by the parameter where.
     * @param where: A string value that specified the conditions that have to be matched. A ? can be used to replace
     *              the wildcard clause that will be supplied in the next parameter.
     * @param whereArgs: A list of strings that will be used for the wildcard clause, specified in the where parameter.
     */
    void delete(String where, String[] whereArgs);

    /**
     * Method called that deletes all data stored locally.
     */
    void deleteAllData();
}
