// Stand-in of the host platform: the type (name and fields) of an entity, an entry or a multi-select row.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * One type per key: an entity number ("cadm_tenure"), or an entity number and the path of an entry or
 * multi-select field in it ("cadm_appointaudit.auditentry"); the empty key is the anonymous row type.
 * The non-scalar fields come from the classpath file {@code entitymeta/<entity>.properties}
 * (lines {@code name=ref:<entity>}, {@code name=multi:<entity>}, {@code name=attachment:<entity>},
 * {@code name=entry}, and {@code entry.name=...} for the fields of an entry); scalar fields are added
 * as rows set them. A line {@code @table=<entity>} keeps the rows with those of that entity, whose
 * fields they share.
 */
public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String META_FOLDER = "entitymeta/";
    private static final String FIELD_REF = "fbasedataid";
    private static final String TABLE = "@table";

    private static final Map<String, Map<String, String>> METADATA = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private final String key;
    private final transient String entityNumber;
    private final transient String name;
    private final transient DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final transient Set<String> declared = new HashSet<>();

    private DynamicObjectType(String key) {
        this.key = key;
        int dot = key.indexOf('.');
        this.entityNumber = dot < 0 ? key : key.substring(0, dot);
        this.name = key.substring(key.lastIndexOf('.') + 1);
    }

    /** The type of the rows of an entity. */
    public static DynamicObjectType of(String entityNumber) {
        return forKey(entityNumber);
    }

    /** The type of rows made with no known type. */
    public static DynamicObjectType anonymous() {
        return forKey("");
    }

    /** The type held under a key (see the class comment). */
    public static DynamicObjectType forKey(String key) {
        DynamicObjectType type = TYPES.get(key);
        if (type == null) {
            DynamicObjectType built = new DynamicObjectType(key);
            built.declareFields();
            type = TYPES.putIfAbsent(key, built);
            if (type == null) {
                type = built;
            }
        }
        return type;
    }

    public String getName() {
        return name;
    }

    /** The key the type is held under. */
    public String getKey() {
        return key;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The entity whose table holds this entity's rows: itself unless its metadata names another. */
    public String getTable() {
        String table = metadata(entityNumber).get(TABLE);
        return table == null ? entityNumber : table;
    }

    /** True for the id and for the fields named in the metadata. */
    public boolean isDeclared(String field) {
        return declared.contains(field);
    }

    /** Adds a scalar field unless a field of that name is there. */
    public void ensureProperty(String field) {
        if (!properties.containsKey(field)) {
            properties.add(new DynamicProperty(field));
        }
    }

    private void declareFields() {
        if (key.isEmpty()) {
            return;
        }
        declare(new DynamicProperty("id"));
        Map<String, String> meta = metadata(entityNumber);
        String path = key.length() > entityNumber.length() ? key.substring(entityNumber.length() + 1) : "";
        String own = meta.get(path);
        if (own != null && (own.startsWith("multi:") || own.startsWith("attachment:"))) {
            declare(new BasedataProp(FIELD_REF, own.substring(own.indexOf(':') + 1)));
            declare(new DynamicProperty(FIELD_REF + "_id"));
        }
        for (Map.Entry<String, String> line : meta.entrySet()) {
            String field = line.getKey();
            if (!path.isEmpty()) {
                if (!field.startsWith(path + ".")) {
                    continue;
                }
                field = field.substring(path.length() + 1);
            }
            if (field.isEmpty() || field.indexOf('.') >= 0 || field.equals(TABLE)) {
                continue;
            }
            String kind = line.getValue();
            String target = kind.indexOf(':') < 0 ? "" : kind.substring(kind.indexOf(':') + 1).trim();
            String itemKey = key + "." + field;
            if (kind.startsWith("ref:")) {
                declare(new BasedataProp(field, target));
                declare(new DynamicProperty(field + "_id"));
            } else if (kind.startsWith("multi:")) {
                declare(new MulBasedataProp(field, target, itemKey));
            } else if (kind.startsWith("attachment:")) {
                declare(new AttachmentProp(field, target, itemKey));
            } else if (kind.equals("entry")) {
                declare(new EntryProp(field, itemKey));
            } else {
                throw new IllegalStateException("unknown field kind '" + kind + "' of " + entityNumber + "." + line.getKey());
            }
        }
    }

    private void declare(DynamicProperty property) {
        properties.add(property);
        declared.add(property.getName());
    }

    /** The metadata lines of an entity (field path → kind), read once from the classpath. */
    private static Map<String, String> metadata(String entity) {
        Map<String, String> meta = METADATA.get(entity);
        if (meta == null) {
            meta = Collections.unmodifiableMap(readMetadata(entity));
            METADATA.putIfAbsent(entity, meta);
        }
        return meta;
    }

    private static Map<String, String> readMetadata(String entity) {
        Map<String, String> meta = new LinkedHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = DynamicObjectType.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(META_FOLDER + entity + ".properties");
        if (in == null) {
            return meta;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                if (hash >= 0) {
                    line = line.substring(0, hash);
                }
                int eq = line.indexOf('=');
                if (eq > 0) {
                    meta.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the metadata of " + entity, e);
        }
        if (meta.containsKey(TABLE)) {
            Map<String, String> shared = new LinkedHashMap<>(metadata(meta.get(TABLE)));
            shared.putAll(meta);
            return shared;
        }
        return meta;
    }

    private Object readResolve() throws ObjectStreamException {
        return forKey(key);
    }

    @Override
    public String toString() {
        return key.isEmpty() ? "(anonymous)" : key;
    }
}
