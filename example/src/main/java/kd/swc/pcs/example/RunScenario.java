/*
 * Does the host's part for one JSON scenario: sets its "settings" as system properties, saves its
 * "data" into the store entity by entity, then runs each of its "steps" (entity, operation, ids or
 * new records, option variables) through OperationServiceImpl.localInvokeOperation and prints the
 * step's result and the entity's rows after it.
 */
package kd.swc.pcs.example;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class RunScenario {

    private RunScenario() {
    }

    /**
     * Reads the scenario path from the first argument, falling back to example/scenario.json
     * relative to the working directory; the file is read as UTF-8 and its top level must be a
     * JSON object.
     */
    public static void main(String[] args) throws IOException {
        String path = args.length > 0 ? args[0] : "example/scenario.json";
        JsonObject scenario = JsonParser.parseString(Files.readString(Path.of(path), StandardCharsets.UTF_8)).getAsJsonObject();
        // Settings go in before any data is saved or any step runs, so code that reads these
        // properties during the save and the steps already sees them; each value is taken as text,
        // so a number setting like 3 becomes "3".
        for (Map.Entry<String, JsonElement> setting : object(scenario, "settings").entrySet()) {
            System.setProperty(setting.getKey(), setting.getValue().getAsString());
        }
        // Each key of data names an entity, and all of that entity's records are saved together in
        // one save call before the first step runs.
        for (Map.Entry<String, JsonElement> table : object(scenario, "data").entrySet()) {
            new SWCDataServiceHelper(table.getKey()).save(records(table.getKey(), table.getValue().getAsJsonArray()));
        }
        int stepNo = 0;
        // Unlike settings, data and option, steps is read without a fallback, so the scenario must
        // contain it; steps run in file order.
        for (JsonElement stepElement : scenario.getAsJsonArray("steps")) {
            JsonObject step = stepElement.getAsJsonObject();
            String entity = step.get("entity").getAsString();
            String operation = step.get("operation").getAsString();
            OperateOption option = OperateOption.create();
            // Option variables are passed as text, so a value must be a JSON primitive; a nested
            // object or array cannot be read by getAsString.
            for (Map.Entry<String, JsonElement> variable : object(step, "option").entrySet()) {
                option.setVariableValue(variable.getKey(), variable.getValue().getAsString());
            }
            OperationResult result;
            // When a step has records, they are built into new objects and the operation runs on
            // them, and any ids in the same step are ignored; otherwise the step must list ids.
            if (step.has("records")) {
                result = new OperationServiceImpl().localInvokeOperation(operation, records(entity, step.getAsJsonArray("records")), option);
            } else {
                List<Object> ids = new ArrayList<>();
                // Each id is read as a long, so ids must be whole JSON numbers or numeric text.
                step.getAsJsonArray("ids").forEach(id -> ids.add(id.getAsLong()));
                result = new OperationServiceImpl().localInvokeOperation(operation, entity, ids.toArray(), option);
            }
            // The step number is increased before printing, so the first step shows as step 1.
            System.out.printf("== step %d: %s %s%n", ++stepNo, operation, entity);
            // The message part is added only when the result message is not empty.
            System.out.println("success: " + result.isSuccess() + (result.getMessage().isEmpty() ? "" : ", message: " + result.getMessage()));
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                System.out.println("error [" + info.getPkValue() + "]: " + info.getMessage());
            }
            // With an empty filter array every row of the step's entity is loaded, so the printout
            // shows the whole table after the step, not just the rows it touched.
            for (DynamicObject row : new SWCDataServiceHelper(entity).load("id", new QFilter[0])) {
                System.out.println("row: " + row);
            }
        }
    }

    private static JsonObject object(JsonObject parent, String key) {
        // A missing key yields an empty object, so the caller's loop simply runs zero times.
        return parent.has(key) ? parent.getAsJsonObject(key) : new JsonObject();
    }

    private static DynamicObject[] records(String entity, JsonArray array) {
        List<DynamicObject> records = new ArrayList<>();
        // Records keep the order of the JSON array, and every element must be an object.
        array.forEach(element -> records.add(record(entity, element.getAsJsonObject())));
        return records.toArray(new DynamicObject[0]);
    }

    /**
     * Objects become records (references and entry rows too), arrays entry rows, whole numbers
     * Long, other numbers BigDecimal, yyyy-MM-dd text a Date.
     */
    private static DynamicObject record(String entity, JsonObject json) {
        // The entity name picks the data entity type from metadata; for nested values the field
        // key is used as that name, so a nested object's key must also be an entity name.
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            record.set(field.getKey(), value(field.getKey(), field.getValue()));
        }
        return record;
    }

    private static Object value(String key, JsonElement element) {
        if (element.isJsonObject()) {
            // The field key also serves as the entity name of the referenced record, e.g. a field
            // "costadapter": {...} builds a record of the type named costadapter.
            return record(key, element.getAsJsonObject());
        }
        if (element.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            // Entry rows are built the same way, each row being an object of the type named by the
            // field key.
            element.getAsJsonArray().forEach(row -> rows.add(record(key, row.getAsJsonObject())));
            return rows;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            // A scale of zero or less means a whole number: "12" gives 12L and "1E3" (scale -3)
            // gives 1000L, while "1.50" keeps scale 2 and stays a BigDecimal; a whole number
            // outside the long range makes longValueExact throw.
            return number.scale() <= 0 ? (Object) number.longValueExact() : number;
        }
        String text = primitive.getAsString();
        // Only text shaped exactly as four digits, dash, two digits, dash, two digits is parsed as
        // a date; any other text, including a date with a time, stays a String.
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return SWCDateTimeUtils.parseDate(text);
            } catch (ParseException ex) {
                // A date-shaped text that the parser rejects stops the run, with the text as the
                // message.
                throw new IllegalArgumentException(text, ex);
            }
        }
        return text;
    }
}
