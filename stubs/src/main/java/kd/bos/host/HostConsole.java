/*
 * Does the host platform's part for the plug-in code: reads commands, one a line, from the file
 * named on the command line or from standard input (blank lines and lines starting with # are
 * skipped), and prints what happens. A command that fails prints its error and the next line runs.
 *   login USERID               the current user, a bos_user row
 *   save ENTITY JSON           stores a record (references as ids, entry rows as arrays), prints its id
 *   call CLASS METHOD ARG      calls METHOD, static or on a new instance, with ARG converted to its
 *                              parameter's type, and prints what it returns
 *   mq CLASS JSON              delivers {"type","data"} to consumer CLASS and prints ack or deny; a
 *                              data object is sent as its JSON text, or with "@type" as that class
 *   job CLASS JSON             dispatches the task with those params and prints its task id
 *   wait                       waits for every dispatched task and prints each one's end status
 *   sleep SECONDS | cache APP KEY VALUE | param NAME VALUE | sql STATEMENT
 */
package kd.bos.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.cache.AppCache;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostConsole {

    private static final List<String> DISPATCHED = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                args.length > 0 ? new FileInputStream(args[0]) : System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    run(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
                } catch (Exception e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    System.out.println("error: " + cause);
                }
            }
        }
        System.exit(0);
    }

    private static void run(String command, String rest) throws Exception {
        String[] words = rest.split("\\s+", 3);
        switch (command) {
            case "login":
                RequestContext.login(Long.parseLong(rest));
                System.out.println("logged in as " + RequestContext.get().getUserName());
                break;
            case "save":
                System.out.println("saved " + words[0] + " " + save(words[0], JSON.parseObject(rest.substring(words[0].length()))));
                break;
            case "call":
                System.out.println(call(Class.forName(words[0]), words[1], words.length > 2 ? words[2] : null));
                break;
            case "mq":
                deliver(words[0], SerializationUtils.fromJsonString(rest.substring(words[0].length()), Map.class));
                break;
            case "job":
                JobInfo jobInfo = new JobInfo();
                jobInfo.setName(words[0]);
                jobInfo.setTaskClassname(words[0]);
                String params = rest.substring(words[0].length()).trim();
                jobInfo.setParams(SerializationUtils.fromJsonString(params.isEmpty() ? "{}" : params, Map.class));
                String taskId = JobClient.dispatch(jobInfo);
                DISPATCHED.add(taskId);
                System.out.println("dispatched task " + taskId);
                break;
            case "wait":
                for (String id : DISPATCHED) {
                    TaskInfo taskInfo = JobClient.queryTask(id);
                    while (!taskInfo.isTaskEnd()) {
                        Thread.sleep(100);
                    }
                    System.out.println("task " + id + " " + taskInfo.getStatus()
                            + (taskInfo.getFailureReason() == null ? "" : ": " + taskInfo.getFailureReason()));
                }
                DISPATCHED.clear();
                break;
            case "sleep":
                Thread.sleep((long) (Double.parseDouble(rest) * 1000));
                break;
            case "cache":
                AppCache.get(words[0]).put(words[1], words[2]);
                System.out.println("cached " + words[1]);
                break;
            case "param":
                SysParamService.setParam(words[0], JSON.parse(words[1]));
                System.out.println("param " + words[0] + " = " + words[1]);
                break;
            case "sql":
                sql(rest);
                break;
            default:
                System.out.println("unknown command: " + command);
        }
    }

    private static Object save(String entityName, JSONObject json) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (String key : json.keySet()) {
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                for (Object row : (JSONArray) value) {
                    DynamicObject entryRow = obj.getDynamicObjectCollection(key).addNew();
                    ((JSONObject) row).forEach(entryRow::set);
                }
            } else {
                obj.set(key, value);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getPkValue();
    }

    private static Object call(Class<?> clazz, String methodName, String arg) throws Exception {
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != (arg == null ? 0 : 1)) {
                continue;
            }
            Object target = Modifier.isStatic(method.getModifiers()) ? null : clazz.getDeclaredConstructor().newInstance();
            Object[] params = arg == null ? new Object[0]
                    : new Object[]{method.getParameterTypes()[0] == String.class ? arg : JSON.parseObject(arg, method.getGenericParameterTypes()[0])};
            Object result = method.invoke(target, params);
            if (method.getReturnType() == void.class) {
                return "done";
            }
            return result == null || result instanceof String || result instanceof Number ? result : SerializationUtils.toJsonString(result);
        }
        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    private static void deliver(String consumerClass, Map<String, Object> message) throws Exception {
        List<Object> data = new ArrayList<>();
        for (Object item : (List<?>) message.get("data")) {
            Object itemClass = item instanceof Map ? ((Map<?, ?>) item).remove("@type") : null;
            Object json = item instanceof Map ? JSON.toJSONString(item) : item;
            data.add(itemClass == null ? json : JSON.parseObject((String) json, Class.forName((String) itemClass)));
        }
        message.put("data", data);
        MessageConsumer consumer = (MessageConsumer) Class.forName(consumerClass).getDeclaredConstructor().newInstance();
        consumer.onMessage(message, UUID.randomUUID().toString(), false, new MessageAcker() {
            @Override
            public void ack(String messageId) {
                System.out.println("ack " + messageId);
            }

            @Override
            public void deny(String messageId) {
                System.out.println("deny " + messageId);
            }
        });
    }

    private static void sql(String statement) {
        DB.with(c -> {
            try (Statement st = c.createStatement()) {
                if (!st.execute(statement)) {
                    System.out.println(st.getUpdateCount() + " rows changed");
                    return null;
                }
                try (ResultSet rs = st.getResultSet()) {
                    int count = rs.getMetaData().getColumnCount();
                    StringBuilder header = new StringBuilder();
                    for (int i = 1; i <= count; i++) {
                        header.append(i > 1 ? " | " : "").append(rs.getMetaData().getColumnLabel(i).toLowerCase());
                    }
                    System.out.println(header);
                    while (rs.next()) {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= count; i++) {
                            row.append(i > 1 ? " | " : "").append(rs.getString(i));
                        }
                        System.out.println(row);
                    }
                }
            }
            return null;
        });
    }
}
