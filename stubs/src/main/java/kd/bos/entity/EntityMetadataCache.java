/*
 * Stand-in for the host platform's metadata cache. Entity types come from two properties files on
 * the class path: host-metadata.properties (the host's own entities) and metadata.properties (the
 * plug-in module's). Keys: "<entity>.name" the display name, "<entity>.basedata.<prop>" or
 * "<entity>.basedata.<entry>.<prop>" the entity a basedata property refers to, and
 * "<entity>.op.<operation>" the plug-in classes an operation runs, comma separated.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;

public final class EntityMetadataCache {

    private static final Properties METADATA = load("host-metadata.properties", "metadata.properties");
    private static final Map<String, BillEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, EntityMetadataCache::buildType);
    }

    /**
     * The plug-in classes bound to one operation of one entity, in their order.
     */
    public static List<String> getOperationPlugIns(String entityNumber, String operationKey) {
        String classes = METADATA.getProperty(entityNumber + ".op." + operationKey, "");
        List<String> plugIns = new ArrayList<>();
        for (String className : classes.split(",")) {
            if (!className.isBlank()) {
                plugIns.add(className.trim());
            }
        }
        return plugIns;
    }

    private static BillEntityType buildType(String entityNumber) {
        BillEntityType type = new BillEntityType(entityNumber, METADATA.getProperty(entityNumber + ".name", entityNumber));
        String basedataPrefix = entityNumber + ".basedata.";
        for (String key : METADATA.stringPropertyNames()) {
            if (!key.startsWith(basedataPrefix)) {
                continue;
            }
            List<String> path = Arrays.asList(key.substring(basedataPrefix.length()).split("\\."));
            String propName = path.get(path.size() - 1);
            DynamicObjectType owner = type;
            if (path.size() > 1) {
                owner = type.getAllEntities().computeIfAbsent(path.get(0), EntryType::new);
            }
            owner.getProperties().put(propName, new BasedataProp(METADATA.getProperty(key)));
        }
        return type;
    }

    private static Properties load(String... resources) {
        Properties properties = new Properties();
        for (String resource : resources) {
            try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
                if (in != null) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return properties;
    }
}
