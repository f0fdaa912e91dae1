// A local stand-in for the document server: the CMIS services the app calls, on the OpenCMIS server framework.
package local.cmisserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.FailedToDeleteData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.ObjectParentData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.data.RenditionData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionList;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.CapabilityAcl;
import org.apache.chemistry.opencmis.commons.enums.CapabilityChanges;
import org.apache.chemistry.opencmis.commons.enums.CapabilityContentStreamUpdates;
import org.apache.chemistry.opencmis.commons.enums.CapabilityJoin;
import org.apache.chemistry.opencmis.commons.enums.CapabilityOrderBy;
import org.apache.chemistry.opencmis.commons.enums.CapabilityQuery;
import org.apache.chemistry.opencmis.commons.enums.CapabilityRenditions;
import org.apache.chemistry.opencmis.commons.enums.CmisVersion;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStorageException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AbstractPropertyData;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.AllowableActionsImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.DocumentTypeDefinitionImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.FailedToDeleteDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectInFolderListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectListImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectParentDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDateTimeImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyDecimalImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyHtmlImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIntegerImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyUriImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RenditionDataImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RepositoryCapabilitiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.RepositoryInfoImpl;
import org.apache.chemistry.opencmis.commons.impl.server.AbstractCmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;

import local.cmisserver.Repository.Item;
import local.cmisserver.Repository.Version;

/**
 * One instance per request (the framework keeps per-request object infos in it). Every call locks
 * the shared repository. Calls the app never makes are left to the framework's "not supported".
 */
final class LocalCmisService extends AbstractCmisService {
    static final String REPOSITORY_ID = "main";

    private final Repository repo;
    /** The user name without its domain, as shown in createdBy / lastModifiedBy. */
    private final String user;

    LocalCmisService(Repository repo, String user) {
        this.repo = repo;
        this.user = user;
    }

    // ---- repository and types

    @Override
    public List<RepositoryInfo> getRepositoryInfos(ExtensionsData extension) {
        RepositoryCapabilitiesImpl caps = new RepositoryCapabilitiesImpl();
        caps.setCapabilityAcl(CapabilityAcl.NONE);
        caps.setCapabilityChanges(CapabilityChanges.NONE);
        caps.setCapabilityContentStreamUpdates(CapabilityContentStreamUpdates.NONE);
        caps.setCapabilityJoin(CapabilityJoin.NONE);
        caps.setCapabilityQuery(CapabilityQuery.BOTHCOMBINED);
        caps.setCapabilityRendition(CapabilityRenditions.READ);
        caps.setCapabilityOrderBy(CapabilityOrderBy.NONE);
        caps.setSupportsGetDescendants(true);
        caps.setSupportsGetFolderTree(true);
        caps.setSupportsMultifiling(false);
        caps.setSupportsUnfiling(false);
        caps.setSupportsVersionSpecificFiling(false);
        caps.setIsPwcSearchable(false);
        caps.setIsPwcUpdatable(false);
        caps.setAllVersionsSearchable(false);

        RepositoryInfoImpl info = new RepositoryInfoImpl();
        info.setId(REPOSITORY_ID);
        info.setName("Documents");
        info.setDescription("Local stand-in for the document server");
        info.setVendorName("Local stand-in");
        info.setProductName("Local document server");
        info.setProductVersion("1.0");
        info.setCmisVersionSupported("1.1");
        info.setCmisVersion(CmisVersion.CMIS_1_1);
        info.setRootFolder(repo.root.id);
        info.setCapabilities(caps);
        return Collections.singletonList(info);
    }

    @Override
    public TypeDefinitionList getTypeChildren(String repositoryId, String typeId, Boolean includePropertyDefinitions,
            BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
        return TypeDefinitionFactory.newInstance().createTypeDefinitionList(repo.types.all, typeId,
                includePropertyDefinitions, maxItems, skipCount);
    }

    /** The requested type comes back as the top node, so the app's type list holds it too. */
    @Override
    public List<TypeDefinitionContainer> getTypeDescendants(String repositoryId, String typeId, BigInteger depth,
            Boolean includePropertyDefinitions, ExtensionsData extension) {
        TypeDefinitionFactory f = TypeDefinitionFactory.newInstance();
        List<TypeDefinitionContainer> children = f.createTypeDescendants(repo.types.all, typeId, depth,
                includePropertyDefinitions);
        if (typeId == null) {
            return children;
        }
        TypeDefinition self = f.copy(getTypeDefinition(repositoryId, typeId, null),
                Boolean.TRUE.equals(includePropertyDefinitions));
        return Collections.singletonList(f.createTypeDefinitionContainer(self, children));
    }

    @Override
    public TypeDefinition getTypeDefinition(String repositoryId, String typeId, ExtensionsData extension) {
        TypeDefinition type = repo.types.get(typeId);
        if (type == null) {
            throw new CmisObjectNotFoundException("No type " + typeId);
        }
        return type;
    }

    // ---- navigation and reading

    @Override
    public ObjectInFolderList getChildren(String repositoryId, String folderId, String filter, String orderBy,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
            Boolean includePathSegment, BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
        synchronized (repo) {
            Item folder = folder(folderId);
            int skip = skipCount == null ? 0 : skipCount.intValue();
            int max = maxItems == null ? Integer.MAX_VALUE : maxItems.intValue();
            List<ObjectInFolderData> page = new ArrayList<>();
            for (int i = skip; i < folder.children.size() && page.size() < max; i++) {
                Item child = folder.children.get(i);
                ObjectInFolderDataImpl entry = new ObjectInFolderDataImpl(
                        data(child, child.latest(), filter, includeAllowableActions, renditionFilter, null, null));
                entry.setPathSegment(Boolean.TRUE.equals(includePathSegment) ? child.name : null);
                page.add(entry);
            }
            ObjectInFolderListImpl list = new ObjectInFolderListImpl();
            list.setObjects(page);
            list.setNumItems(BigInteger.valueOf(folder.children.size()));
            list.setHasMoreItems(skip + page.size() < folder.children.size());
            return list;
        }
    }

    @Override
    public List<ObjectParentData> getObjectParents(String repositoryId, String objectId, String filter,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
            Boolean includeRelativePathSegment, ExtensionsData extension) {
        synchronized (repo) {
            Item item = repo.item(objectId);
            if (item.parent == null) {
                return Collections.emptyList();
            }
            ObjectParentDataImpl parent = new ObjectParentDataImpl(
                    data(item.parent, null, filter, includeAllowableActions, renditionFilter, null, null));
            parent.setRelativePathSegment(Boolean.TRUE.equals(includeRelativePathSegment) ? item.name : null);
            return Collections.singletonList(parent);
        }
    }

    @Override
    public ObjectData getFolderParent(String repositoryId, String folderId, String filter, ExtensionsData extension) {
        synchronized (repo) {
            Item folder = folder(folderId);
            if (folder.parent == null) {
                throw new CmisInvalidArgumentException("The root folder has no parent");
            }
            return data(folder.parent, null, filter, true, null, null, null);
        }
    }

    @Override
    public ObjectData getObject(String repositoryId, String objectId, String filter, Boolean includeAllowableActions,
            IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds,
            Boolean includeAcl, ExtensionsData extension) {
        synchronized (repo) {
            Item item = repo.item(objectId);
            return data(item, item.isFolder() ? null : repo.version(objectId), filter, includeAllowableActions,
                    renditionFilter, null, null);
        }
    }

    @Override
    public ContentStream getContentStream(String repositoryId, String objectId, String streamId, BigInteger offset,
            BigInteger length, ExtensionsData extension) {
        synchronized (repo) {
            Version v = repo.item(objectId).isFolder() ? null : repo.version(objectId);
            if (v == null) {
                throw new CmisConstraintException("No content: " + objectId);
            }
            // offset and length are never read here, so the whole stream always comes back, while
            // CMIS lets a client ask for only a byte range of it.
            if (streamId == null) {
                return content(v.fileName, v.mimeType, v.content);
            }
            if (!Repository.renditionStreamId(v).equals(streamId)) {
                throw new CmisObjectNotFoundException("No stream " + streamId);
            }
            return content(v.doc.name + ".html", "text/html", repo.renditionHtml(v));
        }
    }

    private static ContentStream content(String fileName, String mimeType, byte[] bytes) {
        return new ContentStreamImpl(fileName, BigInteger.valueOf(bytes.length), mimeType,
                new ByteArrayInputStream(bytes));
    }

    @Override
    public List<ObjectData> getAllVersions(String repositoryId, String objectId, String versionSeriesId,
            String filter, Boolean includeAllowableActions, ExtensionsData extension) {
        synchronized (repo) {
            Item doc = repo.item(objectId != null ? objectId : versionSeriesId);
            List<ObjectData> out = new ArrayList<>();
            for (int i = doc.versions.size() - 1; i >= 0; i--) {
                out.add(data(doc, doc.versions.get(i), filter, includeAllowableActions, null, null, null));
            }
            return out;
        }
    }

    @Override
    public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions,
            Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
            BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
        Query query = new Query(statement);
        synchronized (repo) {
            List<Query.Hit> hits = query.run(repo);
            int skip = skipCount == null ? 0 : skipCount.intValue();
            int max = maxItems == null ? Integer.MAX_VALUE : maxItems.intValue();
            List<ObjectData> page = new ArrayList<>();
            for (int i = skip; i < hits.size() && page.size() < max; i++) {
                Query.Hit hit = hits.get(i);
                page.add(data(hit.item, hit.item.latest(), null, includeAllowableActions, renditionFilter,
                        query.select, hit.snippet));
            }
            ObjectListImpl list = new ObjectListImpl();
            list.setObjects(page);
            list.setNumItems(BigInteger.valueOf(hits.size()));
            list.setHasMoreItems(skip + page.size() < hits.size());
            return list;
        }
    }

    // ---- changes

    @Override
    public String createFolder(String repositoryId, Properties properties, String folderId, List<String> policies,
            Acl addAces, Acl removeAces, ExtensionsData extension) {
        synchronized (repo) {
            Item parent = folder(folderId);
            TypeDefinition type = createdType(properties, BaseTypeId.CMIS_FOLDER);
            Item folder = repo.newItem("Collection", type.getId(), true, parent, name(properties, null), user,
                    new GregorianCalendar());
            setProperties(folder, properties, EnumSet.of(Updatability.READWRITE, Updatability.ONCREATE));
            return folder.id;
        }
    }

    @Override
    public String createDocument(String repositoryId, Properties properties, String folderId,
            ContentStream contentStream, VersioningState versioningState, List<String> policies,
            Acl addAces, Acl removeAces, ExtensionsData extension) {
        byte[] bytes = read(contentStream);
        synchronized (repo) {
            Item parent = folder(folderId);
            refuseIfClosed(parent);
            DocumentTypeDefinitionImpl type = (DocumentTypeDefinitionImpl) createdType(properties, BaseTypeId.CMIS_DOCUMENT);
            if (versioningState == VersioningState.CHECKEDOUT) {
                throw new CmisConstraintException("Documents are not created checked out here");
            }
            if (type.getContentStreamAllowed() == ContentStreamAllowed.NOTALLOWED && bytes != null) {
                throw new CmisConstraintException("Type " + type.getId() + " takes no content");
            }
            String fileName = contentStream == null ? null : contentStream.getFileName();
            String name = name(properties, fileName);
            Item doc = repo.newItem("Document", type.getId(), false, parent, name, user, new GregorianCalendar());
            // Any versioningState other than CHECKEDOUT is handled the same way here, so a MINOR
            // request still gives a first version that values() reports as major, unlike CMIS,
            // where MINOR makes it a minor version.
            if (type.getContentStreamAllowed() != ContentStreamAllowed.NOTALLOWED) {
                repo.addVersion(doc, bytes == null ? new byte[0] : bytes, mimeType(contentStream, fileName, name),
                        fileName != null ? fileName : name, null, user, doc.created);
            }
            setProperties(doc, properties, EnumSet.of(Updatability.READWRITE, Updatability.ONCREATE));
            return doc.id;
        }
    }

    /** A new major version from the body, on the document itself (no check-out first); its id stays. */
    @Override
    public void checkIn(String repositoryId, Holder<String> objectId, Boolean major, Properties properties,
            ContentStream contentStream, String checkinComment, List<String> policies,
            Acl addAces, Acl removeAces, ExtensionsData extension) {
        byte[] bytes = read(contentStream);
        synchronized (repo) {
            Item doc = repo.item(objectId.getValue());
            Version latest = doc.latest();
            if (latest == null || !((DocumentTypeDefinitionImpl) repo.types.get(doc.typeId)).isVersionable()) {
                throw new CmisConstraintException("Not versionable: " + doc.id);
            }
            refuseIfClosed(doc.parent);
            String fileName = contentStream != null && contentStream.getFileName() != null
                    ? contentStream.getFileName() : latest.fileName;
            // The major argument is never read: each check-in adds a version that values() reports
            // as major, while in CMIS major set to false makes a minor version.
            repo.addVersion(doc, bytes != null ? bytes : latest.content,
                    bytes != null ? mimeType(contentStream, fileName, doc.name) : latest.mimeType, fileName,
                    checkinComment, user, new GregorianCalendar());
            setProperties(doc, properties, EnumSet.of(Updatability.READWRITE, Updatability.WHENCHECKEDOUT));
            objectId.setValue(doc.id);
        }
    }

    @Override
    public void updateProperties(String repositoryId, Holder<String> objectId, Holder<String> changeToken,
            Properties properties, ExtensionsData extension) {
        synchronized (repo) {
            Item item = repo.item(objectId.getValue());
            if (!item.isFolder() && item.latest() != null && repo.version(objectId.getValue()) != item.latest()) {
                throw new CmisConstraintException("Only the latest version can be changed");
            }
            setProperties(item, properties, EnumSet.of(Updatability.READWRITE));
            item.modified = new GregorianCalendar();
            item.modifiedBy = user;
            objectId.setValue(item.id);
        }
    }

    @Override
    public void deleteObject(String repositoryId, String objectId, Boolean allVersions, ExtensionsData extension) {
        synchronized (repo) {
            Item item = repo.item(objectId);
            if (item == repo.root || (item.isFolder() && !item.children.isEmpty())) {
                throw new CmisConstraintException("Only an empty folder other than the root can be deleted this way");
            }
            // allVersions is not passed on, so true and false do the same thing here, while in
            // CMIS false asks to delete only the given version of a document.
            repo.delete(item);
        }
    }

    @Override
    public void deleteObjectOrCancelCheckOut(String repositoryId, String objectId, Boolean allVersions,
            ExtensionsData extension) {
        deleteObject(repositoryId, objectId, allVersions, extension);
    }

    @Override
    public FailedToDeleteData deleteTree(String repositoryId, String folderId, Boolean allVersions,
            UnfileObject unfileObjects, Boolean continueOnFailure, ExtensionsData extension) {
        synchronized (repo) {
            Item folder = folder(folderId);
            if (folder == repo.root) {
                throw new CmisConstraintException("The root folder cannot be deleted");
            }
            repo.delete(folder);
            // The failed-id list is always empty here, and unfileObjects and continueOnFailure are
            // not read, while in CMIS this list names the objects that could not be deleted.
            FailedToDeleteDataImpl result = new FailedToDeleteDataImpl();
            result.setIds(Collections.emptyList());
            return result;
        }
    }

    // ---- helpers

    private Item folder(String id) {
        Item item = repo.item(id);
        if (!item.isFolder()) {
            throw new CmisInvalidArgumentException("Not a folder: " + id);
        }
        return item;
    }

    private void refuseIfClosed(Item folder) {
        if (folder.rejectUploads) {
            throw new CmisConstraintException("The collection '" + folder.name + "' does not accept new content");
        }
    }

    private TypeDefinition createdType(Properties properties, BaseTypeId base) {
        Object typeId = value(properties, PropertyIds.OBJECT_TYPE_ID);
        TypeDefinition type = repo.types.get(typeId == null ? base.value() : typeId.toString());
        if (type == null || type.getBaseTypeId() != base) {
            throw new CmisConstraintException("Cannot create a " + base.value() + " of type " + typeId);
        }
        return type;
    }

    private static Object value(Properties properties, String id) {
        PropertyData<?> p = properties == null ? null : properties.getProperties().get(id);
        return p == null ? null : p.getFirstValue();
    }

    private static String name(Properties properties, String fallback) {
        Object name = value(properties, PropertyIds.NAME);
        String result = name != null && !name.toString().trim().isEmpty() ? name.toString() : fallback;
        if (result == null || result.trim().isEmpty()) {
            throw new CmisConstraintException("cmis:name must be set");
        }
        return result;
    }

    private static String mimeType(ContentStream stream, String fileName, String name) {
        String mime = stream == null ? null : stream.getMimeType();
        if (mime != null && !mime.isEmpty() && !mime.equals("application/octet-stream")) {
            return mime;
        }
        return Repository.mimeType(fileName != null ? fileName : name);
    }

    private static byte[] read(ContentStream stream) {
        if (stream == null || stream.getStream() == null) {
            return null;
        }
        try (InputStream in = stream.getStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new CmisStorageException("Could not read the content: " + e, e);
        }
    }

    /** Stores the given properties that the type defines with one of the updatabilities; cmis:name renames. */
    private void setProperties(Item item, Properties properties, Set<Updatability> allowed) {
        if (properties == null) {
            return;
        }
        Map<String, PropertyDefinition<?>> defs = repo.types.get(item.typeId).getPropertyDefinitions();
        for (PropertyData<?> p : properties.getPropertyList()) {
            PropertyDefinition<?> def = defs.get(p.getId());
            if (def == null || !allowed.contains(def.getUpdatability())) {
                continue;
            }
            if (p.getId().equals(PropertyIds.NAME)) {
                if (p.getFirstValue() != null && !p.getFirstValue().toString().trim().isEmpty()) {
                    item.name = p.getFirstValue().toString();
                }
            } else {
                List<Object> values = new ArrayList<>();
                for (Object v : p.getValues()) {
                    if (v != null) {
                        values.add(v);
                    }
                }
                item.props.put(p.getId(), values);
            }
        }
    }

    /**
     * The object as the app reads it. Every property the type defines is there (empty when it has no
     * value), none it doesn't define; filter limits them. For query results, select gives the ids
     * and their query names (aliases), and snippet the value of ds:contentSnippet$STRING.
     */
    private ObjectData data(Item item, Version v, String filter, Boolean includeAllowableActions,
            String renditionFilter, Map<String, String> select, String snippet) {
        TypeDefinition type = repo.types.get(item.typeId);
        Map<String, List<Object>> values = values(item, v);
        values.put(Types.SNIPPET, Repository.list(snippet));

        Set<String> wanted = null;
        if (select != null) {
            wanted = select.keySet();
        } else if (filter != null && !filter.trim().isEmpty() && !filter.trim().equals("*")) {
            wanted = new HashSet<>();
            for (String id : filter.split(",")) {
                wanted.add(id.trim());
            }
            wanted.add(PropertyIds.OBJECT_ID);
            wanted.add(PropertyIds.OBJECT_TYPE_ID);
            wanted.add(PropertyIds.BASE_TYPE_ID);
        }
        PropertiesImpl props = new PropertiesImpl();
        for (PropertyDefinition<?> def : type.getPropertyDefinitions().values()) {
            if (wanted == null || wanted.contains(def.getId())) {
                List<Object> vals = values.get(def.getId());
                props.addProperty(property(def, vals == null ? Collections.emptyList() : vals,
                        select != null && select.containsKey(def.getId()) ? select.get(def.getId()) : def.getQueryName()));
            }
        }

        ObjectDataImpl data = new ObjectDataImpl();
        data.setProperties(props);
        if (Boolean.TRUE.equals(includeAllowableActions)) {
            AllowableActionsImpl actions = new AllowableActionsImpl();
            actions.setAllowableActions(actions(item, v));
            data.setAllowableActions(actions);
        }
        if (repo.hasRendition(v) && renditionFilter != null && (renditionFilter.contains("*")
                || renditionFilter.contains("text/html") || renditionFilter.contains("cmis:preview"))) {
            RenditionDataImpl rendition = new RenditionDataImpl();
            rendition.setStreamId(Repository.renditionStreamId(v));
            rendition.setMimeType("text/html");
            rendition.setKind("cmis:preview");
            rendition.setTitle("HTML preview");
            rendition.setBigLength(BigInteger.valueOf(repo.renditionHtml(v).length));
            data.setRenditions(Collections.<RenditionData> singletonList(rendition));
        }
        return data;
    }

    private Map<String, List<Object>> values(Item item, Version v) {
        Map<String, List<Object>> m = new LinkedHashMap<>(item.props);
        TypeDefinition type = repo.types.get(item.typeId);
        boolean latest = v == null || v == item.latest();
        m.put(PropertyIds.OBJECT_ID, Repository.list(v == null ? item.id : v.objectId()));
        m.put(PropertyIds.BASE_TYPE_ID, Repository.list(type.getBaseTypeId().value()));
        m.put(PropertyIds.OBJECT_TYPE_ID, Repository.list(item.typeId));
        m.put(PropertyIds.NAME, Repository.list(item.name));
        m.put(PropertyIds.CREATED_BY, Repository.list(v == null ? item.createdBy : v.createdBy));
        m.put(PropertyIds.CREATION_DATE, Repository.list(v == null ? item.created : v.created));
        m.put(PropertyIds.LAST_MODIFIED_BY, Repository.list(latest ? item.modifiedBy : v.createdBy));
        m.put(PropertyIds.LAST_MODIFICATION_DATE, Repository.list(latest ? item.modified : v.created));
        m.put(Types.PATHS_TO_ROOT, repo.pathsToRoot(item));
        if (item.isFolder()) {
            m.put(PropertyIds.PARENT_ID, Repository.list(item.parent == null ? null : item.parent.id));
            m.put(PropertyIds.PATH, Repository.list(repo.path(item)));
        } else {
            m.put(PropertyIds.IS_IMMUTABLE, Repository.list(!latest));
            m.put(PropertyIds.IS_LATEST_VERSION, Repository.list(latest));
            m.put(PropertyIds.IS_MAJOR_VERSION, Repository.list(true));
            m.put(PropertyIds.IS_LATEST_MAJOR_VERSION, Repository.list(latest));
            m.put(PropertyIds.IS_PRIVATE_WORKING_COPY, Repository.list(false));
            m.put(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT, Repository.list(false));
            m.put(PropertyIds.VERSION_SERIES_ID, Repository.list(item.id));
            if (v != null) {
                m.put(PropertyIds.VERSION_LABEL, Repository.list(v.label));
                m.put(PropertyIds.CHECKIN_COMMENT, Repository.list(v.comment));
                m.put(PropertyIds.CONTENT_STREAM_LENGTH, Repository.list(BigInteger.valueOf(v.content.length)));
                m.put(PropertyIds.CONTENT_STREAM_MIME_TYPE, Repository.list(v.mimeType));
                m.put(PropertyIds.CONTENT_STREAM_FILE_NAME, Repository.list(v.fileName));
            }
        }
        return m;
    }

    private Set<Action> actions(Item item, Version v) {
        Set<Action> a = EnumSet.of(Action.CAN_GET_PROPERTIES);
        if (item.isFolder()) {
            a.addAll(EnumSet.of(Action.CAN_GET_CHILDREN, Action.CAN_GET_DESCENDANTS, Action.CAN_GET_FOLDER_TREE,
                    Action.CAN_CREATE_DOCUMENT, Action.CAN_CREATE_FOLDER));
            if (item != repo.root) {
                a.addAll(EnumSet.of(Action.CAN_GET_FOLDER_PARENT, Action.CAN_GET_OBJECT_PARENTS,
                        Action.CAN_UPDATE_PROPERTIES, Action.CAN_DELETE_OBJECT, Action.CAN_DELETE_TREE));
            }
        } else if (v == null || v == item.latest()) {
            a.addAll(EnumSet.of(Action.CAN_GET_OBJECT_PARENTS, Action.CAN_UPDATE_PROPERTIES, Action.CAN_DELETE_OBJECT));
            if (v != null) {
                a.addAll(EnumSet.of(Action.CAN_GET_CONTENT_STREAM, Action.CAN_CHECK_IN, Action.CAN_GET_ALL_VERSIONS));
            }
        } else {
            a.addAll(EnumSet.of(Action.CAN_GET_CONTENT_STREAM, Action.CAN_GET_ALL_VERSIONS));
        }
        if (repo.hasRendition(v)) {
            a.add(Action.CAN_GET_RENDITIONS);
        }
        return a;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static PropertyData<?> property(PropertyDefinition<?> def, List<Object> values, String queryName) {
        AbstractPropertyData p;
        switch (def.getPropertyType()) {
            case BOOLEAN: p = new PropertyBooleanImpl(); break;
            case ID: p = new PropertyIdImpl(); break;
            case INTEGER: p = new PropertyIntegerImpl(); break;
            case DATETIME: p = new PropertyDateTimeImpl(); break;
            case DECIMAL: p = new PropertyDecimalImpl(); break;
            case HTML: p = new PropertyHtmlImpl(); break;
            case URI: p = new PropertyUriImpl(); break;
            default: p = new PropertyStringImpl(); break;
        }
        p.setId(def.getId());
        p.setLocalName(def.getLocalName());
        p.setDisplayName(def.getDisplayName());
        p.setQueryName(queryName);
        p.setValues(values);
        return p;
    }
}
