package com.telberex.merchant.sdk.temujin;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Base of the config and of every response model.
 */
public class TemujinModel {

    /**
     * Fills the model's public fields from the map, each under its NameInMap key (or its own name
     * where it has none), and returns the same model.
     */
    public static <T extends TemujinModel> T toModel(Map<String, ?> map, T model) throws Exception {
        for (Field field : model.getClass().getFields()) {
            NameInMap nameInMap = field.getAnnotation(NameInMap.class);
            String key = nameInMap == null ? field.getName() : nameInMap.value();
            if (map.containsKey(key)) {
                field.set(model, map.get(key));
            }
        }
        return model;
    }

    public static <T extends TemujinModel> T build(Map<String, ?> map, T model) throws Exception {
        return toModel(map, model);
    }
}
