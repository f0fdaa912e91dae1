package org.apache.chemistry.opencmis.client.api;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.BulkUpdateObjectIdAndChangeToken;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.AclPropagation;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.spi.CmisBinding;

/**
 * A CMIS session.
 */
public interface Session extends Serializable {

	// --- repository ---

	/**
	 * Returns basic information about the repository.
	 * 
	 * @return repository info
	 */
	RepositoryInfo getRepositoryInfo();

	/**
	 * Returns the root folder of the repository.
	 * 
	 * @return the root folder
	 */
	Folder getRootFolder();

	/**
	 * Returns the root folder of the repository.
	 * 
	 * @param context
	 *            the operation context for the root folder
	 * 
	 * @return the root folder
	 */
	Folder getRootFolder(OperationContext context);

	// --- objects ---

	/**
	 * Returns a CMIS object.
	 * 
	 * @param objectId
	 *            ID of the object
	 * 
	 * @return the entry of the requested object
	 */
	CmisObject getObject(String objectId);

	/**
	 * Returns a CMIS object.
	 * 
	 * @param objectId
	 *            ID of the object
	 * 
	 * @return the entry of the requested object
	 */
	CmisObject getObject(ObjectId objectId);

	/**
	 * Returns a CMIS object.
	 * 
	 * @param objectId
	 *            ID of the object
	 * @param context
	 *            the operation context for this object
	 * 
	 * @return the CMIS object
	 */
	CmisObject getObject(String objectId, OperationContext context);

	/**
	 * Returns a CMIS object.
	 * 
	 * @param objectId
	 *            ID of the object
	 * @param context
	 *            the operation context for this object
	 * 
	 * @return the CMIS object
	 */
	CmisObject getObject(ObjectId objectId, OperationContext context);

	/**
	 * Returns a CMIS object.
	 * 
	 * @param path
	 *            path to the object
	 * 
	 * @return the CMIS object
	 */
	CmisObject getObjectByPath(String path);

	/**
	 * Returns a CMIS object.
	 * 
	 * @param path
	 *            path to the object
	 * @param context
	 *            the operation context for this object
	 * 
	 * @return the CMIS object
	 */
	CmisObject getObjectByPath(String path, OperationContext context);

	/**
	 * Returns an {@link ObjectId} object for a given ID.
	 * 
	 * @param id
	 *            ID of an object
	 * 
	 * @return an {@link ObjectId} object.
	 */
	ObjectId createObjectId(String id);

	/**
	 * Returns the relationships of the given object.
	 * 
	 * @param objectId
	 *            ID of an object
	 * @param includeSubRelationshipTypes
	 * @param relationshipDirection
	 * @param type
	 * @param context
	 *            the operation context for the relationships
	 * 
	 * @return the relationships
	 */
	ItemIterable<Relationship> getRelationships(ObjectId objectId, boolean includeSubRelationshipTypes,
			RelationshipDirection relationshipDirection, ObjectType type, OperationContext context);

	/**
	 * Returns the content stream of a document.
	 * 
	 * @param objectId
	 *            ID of the document
	 * 
	 * @return the content stream of the requested object
	 */
	ContentStream getContentStream(ObjectId objectId);

	/**
	 * Returns the content stream of a document.
	 * 
	 * @param docId
	 *            ID of the document
	 * @param streamId
	 *            rendition stream ID or <code>null</code> for the primary
	 *            content stream
	 * @param offset
	 *            first byte to be transmitted or <code>null</code> to get the
	 *            whole stream
	 * @param length
	 *            number of bytes to be transmitted or <code>null</code> to get
	 *            all bytes starting at offset
	 * 
	 * @return the content stream of the requested object
	 */
	ContentStream getContentStream(ObjectId docId, String streamId, BigInteger offset, BigInteger length);

	/**
	 * Applies an ACL to an object.
	 * 
	 * @param objectId
	 *            the object for which the ACL must be applied
	 * @param addAces
	 *            list of ACEs that must be added
	 * @param removeAces
	 *            list of ACEs that must be removed
	 * @param aclPropagation
	 *            defines how the ACL must be propagated
	 * 
	 * @return the resulting ACL of the object
	 */
	Acl applyAcl(ObjectId objectId, List<Ace> addAces, List<Ace> removeAces, AclPropagation aclPropagation);

	/**
	 * Sets an ACL to an object.
	 * 
	 * @param objectId
	 *            the object for which the ACL must be applied
	 * @param aces
	 *            list of ACEs
	 * 
	 * @return the resulting ACL of the object
	 */
	Acl setAcl(ObjectId objectId, List<Ace> aces);

	/**
	 * Updates properties and secondary types of {@code objects}.
	 * 
	 * @param objects
	 *            the List of objects to operate on
	 * @param properties
	 *            a Map of properties to update
	 * @param addSecondaryTypeIds
	 *            a List of secondary type names to add
	 * @param removeSecondaryTypeIds
	 *            a List of secondary type names to remove
	 * @return bulk update result
	 */
	List<BulkUpdateObjectIdAndChangeToken> bulkUpdateProperties(List<CmisObject> objects, Map<String, ?> properties,
			List<String> addSecondaryTypeIds, List<String> removeSecondaryTypeIds);

	/**
	 * Deletes an object from the repository.
	 * 
	 * @param objectId
	 *            ID of the object
	 */
	void delete(ObjectId objectId);

	/**
	 * Deletes a document, optionally with all its versions.
	 * 
	 * @param objectId
	 *            ID of the document (any version)
	 * @param allVersions
	 *            if <code>true</code>, all version of the document is deleted;
	 *            if <code>false</code>, only the specified version of the
	 *            document is deleted
	 */
	void delete(ObjectId objectId, boolean allVersions);

	/**
	 * Creates a document object.
	 * 
	 * @param properties
	 *            properties of the document
	 * @param folderId
	 *            ID of the folder where the document should be created or
	 *            <code>null</code> if the document should not be filed
	 * @param contentStream
	 *            binary content; can be <code>null</code>
	 * @param versioningState
	 *            the versioning state of the document
	 * 
	 * @return the object ID of the created document
	 */
	ObjectId createDocument(Map<String, ?> properties, ObjectId folderId, ContentStream contentStream,
			VersioningState versioningState);

	/**
	 * Creates a document object.
	 * 
	 * @param properties
	 *            properties of the document
	 * @param folderId
	 *            ID of the folder where the document should be created or
	 *            <code>null</code> if the document should not be filed
	 * @param contentStream
	 *            binary content; can be <code>null</code>
	 * @param versioningState
	 *            the versioning state of the document
	 * @param policies
	 *            a list of policies
	 * @param addAces
	 *            a list of ACEs to be added
	 * @param removeAces
	 *            a list of ACEs to be removed
	 * 
	 * @return the object ID of the created document
	 */
	ObjectId createDocument(Map<String, ?> properties, ObjectId folderId, ContentStream contentStream,
			VersioningState versioningState, List<Policy> policies, List<Ace> addAces, List<Ace> removeAces);

	/**
	 * Creates a document as a copy of an existing document.
	 * 
	 * @param sourceId
	 *            the ID of the document that should be copied
	 * @param properties
	 *            properties of the new document
	 * @param folderId
	 *            ID of the folder where the document should be created or
	 *            <code>null</code> if the document should not be filed
	 * @param versioningState
	 *            the versioning state of the document
	 * 
	 * @return the object ID of the created document
	 */
	ObjectId createDocumentFromSource(ObjectId sourceId, Map<String, ?> properties, ObjectId folderId,
			VersioningState versioningState);

	/**
	 * Creates a document as a copy of an existing document.
	 * 
	 * @param sourceId
	 *            the ID of the document that should be copied
	 * @param properties
	 *            properties of the new document
	 * @param folderId
	 *            ID of the folder where the document should be created or
	 *            <code>null</code> if the document should not be filed
	 * @param versioningState
	 *            the versioning state of the document
	 * @param policies
	 *            a list of policies
	 * @param addAces
	 *            a list of ACEs to be added
	 * @param removeAces
	 *            a list of ACEs to be removed
	 * 
	 * @return the object ID of the created document
	 */
	ObjectId createDocumentFromSource(ObjectId sourceId, Map<String, ?> properties, ObjectId folderId,
			VersioningState versioningState, List<Policy> policies, List<Ace> addAces, List<Ace> removeAces);

	/**
	 * Creates a folder.
	 * 
	 * @param properties
	 *            properties of the folder
	 * 
	 * @param folderId
	 *            ID of the parent folder
	 * 
	 * @return the object ID of the created folder
	 */
	ObjectId createFolder(Map<String, ?> properties, ObjectId folderId);

	/**
	 * Creates a folder under the parent folder given by folderId. It also applies the given
	 * policies and adds or removes the given ACEs as part of the same creation. Returns the object
	 * ID of the new folder. Use the two-argument overload when no policies or ACE changes are
	 * needed at creation time.
	 */
	ObjectId createFolder(Map<String, ?> properties, ObjectId folderId, List<Policy> policies, List<Ace> addAces, List<Ace> removeAces);

	/**
	 * Creates a policy.
	 * 
	 * @param properties
	 *            properties of the policy
	 * @param folderId
	 *            ID of the folder where the policy should be created or
	 *            <code>null</code> if the policy should not be filed
	 * 
	 * @return the object ID of the created policy
	 */
	ObjectId createPolicy(Map<String, ?> properties, ObjectId folderId);

	/**
	 * Creates a policy.
	 * 
	 * @param properties
	 *            properties of the policy
	 * @param folderId
	 *            ID of the folder where the policy should be created or
	 *            <code>null</code> if the policy should not be filed
	 * @param policies
	 *            a list of policies
	 * @param addAces
	 *            a list of ACEs to be added
	 * @param removeAces
	 *            a list of ACEs to be removed
	 * 
	 * @return the object ID of the created policy
	 */
	ObjectId createPolicy(Map<String, ?> properties, ObjectId folderId, List<Policy> policies, List<Ace> addAces, List<Ace> removeAces);

	/**
	 * Create an item.
	 * 
	 * @param properties
	 *            properties of the item
	 * 
	 * @param folderId
	 *            ID of the folder where the item should be created or
	 *            <code>null</code> if the item should not be filed
	 * 
	 * @return the object ID of the created item
	 */
	ObjectId createItem(Map<String, ?> properties, ObjectId folderId);

	/**
	 * Creates an item and also applies the given policies and ACE additions and removals. As with
	 * the two-argument overload, folderId is the folder where the item should be filed. Returns
	 * the object ID of the created item.
	 */
	ObjectId createItem(Map<String, ?> properties, ObjectId folderId, List<Policy> policies, List<Ace> addAces, List<Ace> removeAces);

	/**
	 * Create a relationship.
	 * 
	 * @param properties
	 *            properties of the relationship
	 * 
	 * @return the object ID of the created relationship
	 */
	ObjectId createRelationship(Map<String, ?> properties);

	/**
	 * Creates a relationship from its properties and also applies the given policies and ACE
	 * additions and removals. Unlike the other creation methods it takes no folder ID. Returns the
	 * object ID of the created relationship.
	 */
	ObjectId createRelationship(Map<String, ?> properties, List<Policy> policies, List<Ace> addAces, List<Ace> removeAces);

	/**
	 * Applies a policy to an object.
	 * 
	 * @param objectId
	 *            ID of the object
	 * @param policyIds
	 *            a list of policy IDs
	 */
	void applyPolicy(ObjectId objectId, ObjectId... policyIds);

	/**
	 * Removes a policy from an object.
	 * 
	 * @param objectId
	 *            ID of the object
	 * @param policyIds
	 *            a list of policy IDs
	 */
	void removePolicy(ObjectId objectId, ObjectId... policyIds);

	// --- queries ---

	/**
	 * Creates a query statement.
	 * 
	 * @param statement
	 *            query statement
	 * 
	 * @return the query statement
	 */
	QueryStatement createQueryStatement(String statement);

	/**
	 * Queries the repository.
	 * 
	 * @param statement
	 *            a statement object
	 * @param searchAllVersions
	 *            <code>true</code> includes non-latest versions,
	 *            <code>false</code> latest versions only
	 * 
	 * @return list of hits (can be empty)
	 */
	ItemIterable<QueryResult> query(String statement, boolean searchAllVersions);

	/**
	 * Queries the repository. The operation context is used.
	 * 
	 * @param statement
	 *            a statement object
	 * @param searchAllVersions
	 *            <code>true</code> includes non-latest versions,
	 *            <code>false</code> latest versions only
	 * @param context
	 *            the operation context for the query result
	 * 
	 * @return list of hits (can be empty)
	 */
	ItemIterable<QueryResult> query(String statement, boolean searchAllVersions, OperationContext context);

	/**
	 * Queries the repository for objects of the given type.
	 * 
	 * @param typeId
	 *            the object type ID
	 * @param query
	 *            property conditions
	 * @param searchAllVersions
	 *            <code>true</code> includes non-latest versions,
	 *            <code>false</code> latest versions only
	 * @param context
	 *            the operation context for the query result
	 * 
	 * @return list of hits (can be empty)
	 */
	ItemIterable<CmisObject> queryObjects(String typeId, String query, boolean searchAllVersions, OperationContext context);

	/**
	 * Gets the checked out documents of the user.
	 */
	ItemIterable<Document> getCheckedOutDocs();

	/**
	 * Gets the checked out documents of the user.
	 */
	ItemIterable<Document> getCheckedOutDocs(OperationContext context);

	// --- change events ---

	/**
	 * Gets the latest change log token of repository
	 */
	String getLatestChangeLogToken();

	/**
	 * Gets a page of change events starting from a specified point.
	 */
	ChangeEvents getContentChanges(String changeLogToken, boolean includeProperties, long maxNumItems);

	/**
	 * Gets a page of change events starting from a specified point.
	 */
	ChangeEvents getContentChanges(String changeLogToken, boolean includeProperties, long maxNumItems, OperationContext context);

	/**
	 * Gets a set of change events starting from a specified point.
	 */
	ItemIterable<ChangeEvent> getContentChanges(String changeLogToken, boolean includeProperties);

	/**
	 * Gets a set of change events starting from a specified point.
	 */
	ItemIterable<ChangeEvent> getContentChanges(String changeLogToken, boolean includeProperties, OperationContext context);

	// --- type system ---

	/**
	 * Gets a type definition.
	 */
	ObjectType getTypeDefinition(String typeId);

	/**
	 * Gets all children types of type defined by the given type id.
	 */
	ItemIterable<ObjectType> getTypeChildren(String typeId, boolean includePropertyDefinitions);

	/**
	 * Gets the a tree of descendant types of the given type.
	 */
	List<Tree<ObjectType>> getTypeDescendants(String typeId, int depth, boolean includePropertyDefinitions);

	/**
	 * Creates a new type.
	 */
	ObjectType createType(TypeDefinition typeDefinition);

	/**
	 * Updates a type definition.
	 */
	ObjectType updateType(TypeDefinition typeDefinition);

	/**
	 * Deletes a type definition.
	 */
	void deleteType(String typeId);

	// --- session ---

	/**
	 * Clears the complete repository cache.
	 */
	void clear();

	/**
	 * Returns the binding for the session.
	 * 
	 * @return the binding
	 */
	CmisBinding getBinding();

	/**
	 * Returns the locale for the session.
	 * 
	 * @return the locale
	 */
	Locale getLocale();

	/**
	 * Returns the default operation context for the session.
	 * 
	 * @return the default operation context
	 */
	OperationContext getDefaultContext();

	// --- internal ---

	/**
	 * Returns a new operation context object.
	 * 
	 * @return the operation context
	 */
	OperationContext createOperationContext();

	/**
	 * Returns a new operation context object.
	 * 
	 * @param filter
	 *            Property Filter
	 * @param includeAcls
	 *            Returns ACLs or not
	 * @param includeAllowableActions
	 *            Returns allowable actions or not
	 * @param includePolicies
	 *            Returns policies or not
	 * @param includeRelationships
	 *            Relationships to include
	 * @param renditionFilter
	 *            Rendition filter
	 * @param includePathSegments
	 *            Returns path segments or not
	 * @param orderBy
	 *            Order of query results
	 * @param cacheEnabled
	 *            Enable cache or not
	 * @param maxItemsPerPage
	 *            The maximum query page size
	 * 
	 * @return the operation context
	 */
	OperationContext createOperationContext(Set<String> filter, boolean includeAcls, boolean includeAllowableActions, boolean includePolicies,
			IncludeRelationships includeRelationships, Set<String> renditionFilter, boolean includePathSegments, String orderBy,
			boolean cacheEnabled, int maxItemsPerPage);

	/**
	 * Sets a new default operation context.
	 * 
	 * @param context
	 *            the new default operation context
	 */
	void setDefaultContext(OperationContext context);

	/**
	 * Removes an object from the cache.
	 * 
	 * @param objectId
	 *            object id to be removed
	 */
	void removeObjectFromCache(ObjectId objectId);

	/**
	 * Removes an object from the cache.
	 * 
	 * @param objectId
	 *            object id to be removed
	 */
	void removeObjectFromCache(String objectId);

	/**
	 * Returns the current object factory instance.
	 * 
	 * @return the object factory
	 */
	ObjectFactory getObjectFactory();
}
