/*
 * Stores links between conversations and users in local storage through the inherited
 * mLocalDataProvider, as a singleton created on first use. Reads filter rows by conversation_id.
 * insertOrUpdate adds a pair only when no row already has the same conversation_id and user_id.
 * Deletion targets one row by its _id. Every method does nothing when mLocalDataProvider is null;
 * the ones that return a value then return null or false.
 */
package com.core.base.providers.local;

import com.core.base.database.models.ConversationUserRelationship;
import com.core.base.utils.DataBaseElementsHelper;

import java.util.ArrayList;

public class ConversationUserRelationshipDataProvider extends BaseDataProvider<ConversationUserRelationship> {

    public static final String TAG = "conversation_user_relationship";
    /**
     * Created on the first getInstance call and kept in this static field for the rest of the
     * process.
     */
    private static ConversationUserRelationshipDataProvider mInstance;

    public static ConversationUserRelationshipDataProvider getInstance() {
        if (ConversationUserRelationshipDataProvider.mInstance == null) {
            ConversationUserRelationshipDataProvider.mInstance = new ConversationUserRelationshipDataProvider();
        }
        return ConversationUserRelationshipDataProvider.mInstance;
    }

    private ConversationUserRelationshipDataProvider() {
        super();
    }

    /**
     * Returns every relationship row whose conversation_id equals the given id, or null when there
     * is no local provider; the id goes into the where clause as a decimal string.
     */
    public ArrayList<ConversationUserRelationship> getConversationUserRelationshipWithConversationId(long conversationId) {
        if (mLocalDataProvider != null) {
            ArrayList<DataBaseElementsHelper.WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(new DataBaseElementsHelper.WhereClause("conversation_id", String.valueOf(conversationId), "="));
            return mLocalDataProvider.getWithConditions(whereClauses, null);
        }
        return null;
    }

    /**
     * Despite the name, an existing pair is never changed. The method queries by both
     * conversation_id and user_id and inserts only when that result is null or empty, so repeated
     * calls for the same pair leave a single row. The method is synchronized so that, on this
     * instance, the check and the insert are not interleaved with another caller.
     */
    public synchronized void insertOrUpdate(ConversationUserRelationship conversationUserRelationship) {
        if (mLocalDataProvider != null) {
            DataBaseElementsHelper.WhereClause conversationIdWhereClause = new DataBaseElementsHelper.WhereClause(
                    "conversation_id", String.valueOf(conversationUserRelationship.getConversationLocalId()), "=");
            DataBaseElementsHelper.WhereClause userIdWhereClause = new DataBaseElementsHelper.WhereClause(
                    "user_id", String.valueOf(conversationUserRelationship.getUserLocalId()), "=");

            ArrayList<DataBaseElementsHelper.WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(conversationIdWhereClause);
            whereClauses.add(userIdWhereClause);

            ArrayList<ConversationUserRelationship> userRelationshipList = mLocalDataProvider.getWithConditions(whereClauses, null);

            if (userRelationshipList == null || userRelationshipList.isEmpty()) {
                mLocalDataProvider.insert(conversationUserRelationship);
            }
        }
    }

    /**
     * Relationships whose id is -1 are skipped and return false. True only means a delete was
     * issued for the id, because the outcome of the delete call is not checked.
     */
    public boolean deleteConversationUserRelationship(ConversationUserRelationship conversationUserRelationship) {
        boolean result = false;
        if (mLocalDataProvider != null && conversationUserRelationship.getId() != -1) {
            ArrayList<DataBaseElementsHelper.WhereClause> whereClauses = new ArrayList<>();
            whereClauses.add(new DataBaseElementsHelper.WhereClause("_id", String.valueOf(conversationUserRelationship.getId()), "="));
            String whereClausesString = DataBaseElementsHelper.generateWhereClauses(whereClauses);

            // The id is given twice: once inside the WhereClause that produces the clause string,
            // and again as the separate value array that delete takes.
            String[] whereClausesValues = {String.valueOf(conversationUserRelationship.getId())};
            mLocalDataProvider.delete(whereClausesString, whereClausesValues);

            result = true;
        }
        return result;
    }
}
