/**
 * Stand-in for the CRM's two callers (other systems over Dubbo, the SCRM web layer in-process), and how a person
 * runs a job: starts the program through CrmApplication, then runs one JSON call per line of stdin, e.g.
 * {"service": "cn.mirevo.crm.common.service.CommonUserService", "method": "getSelectUserIds",
 *  "args": [["U0001"], []], "user": {"id": 1, "bizId": 1}, "dubbo": false}
 * ("types": [...] names the parameter types where overloads have the same name and argument count)
 * and prints each result (or the exception's message) as one JSON line on stdout (the program's log goes to stderr).
 * A MultipartFile argument is given as a file path; an HttpServletResponse argument writes to a file whose path is printed.
 */
package cn.mirevo.crm.stub;

import cn.mirevo.crm.CrmApplication;
import cn.mirevo.crm.dal.util.BizTableContext;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;
import com.kuaike.scrm.dubbo.filter.ProviderTraceFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.rpc.RpcContext;
import org.apache.dubbo.rpc.service.GenericService;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.multipart.MultipartFile;

/**
 * Each stdin line becomes one call: the method is chosen by name, argument count and optional
 * "types", then either invoked on the Spring bean with the user placed in LoginUtils and
 * BizTableContext, or sent through Dubbo's generic service with the user as a session attachment;
 * the result, or the first line of the error, is printed as JSON.
 */
public class CrmCall {

    private static final ObjectMapper MAPPER = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    private final ConfigurableApplicationContext context;

    private File responseFile;

    public CrmCall(ConfigurableApplicationContext context) {
        this.context = context;
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = System.out;
        System.setOut(System.err);
        ConfigurableApplicationContext context = SpringApplication.run(CrmApplication.class, args);
        CrmCall crmCall = new CrmCall(context);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                out.println(crmCall.run(line));
                out.flush();
            }
        }
        context.close();
        System.exit(0);
    }

    /**
     * 执行一行调用，返回结果的 JSON：{"result": ...} 或 {"error": "..."}，写了文件时带 "file"
     */
    public String run(String line) throws IOException {
        ObjectNode printed = MAPPER.createObjectNode();
        responseFile = null;
        try {
            JsonNode call = MAPPER.readTree(line);
            Object result = call.path("dubbo").asBoolean() ? callDubbo(call) : callInProcess(call);
            printed.set("result", MAPPER.valueToTree(result));
        } catch (InvocationTargetException e) {
            printed.put("error", firstLine(e.getTargetException().getMessage()));
        } catch (Exception e) {
            printed.put("error", firstLine(e.getMessage()));
        }
        if (responseFile != null) {
            printed.put("file", responseFile.getPath());
        }
        return MAPPER.writeValueAsString(printed);
    }

    /**
     * Dubbo 的异常消息带有调用栈，只取第一行
     */
    private static String firstLine(String message) {
        return String.valueOf(message).split("\n")[0];
    }

    private Object callInProcess(JsonNode call) throws Exception {
        Class<?> service = Class.forName(call.path("service").asText());
        Method method = findMethod(service, call);
        Object[] args = new Object[method.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            args[i] = toArgument(method, i, call.path("args").path(i));
        }
        CurrentUserInfo user = call.hasNonNull("user") ? MAPPER.treeToValue(call.get("user"), CurrentUserInfo.class) : null;
        LoginUtils.setCurrentUser(user);
        if (user != null && user.getBizId() != null) {
            BizTableContext.putBizId(user.getBizId());
        }
        try {
            return method.invoke(context.getBean(service), args);
        } finally {
            LoginUtils.clear();
            BizTableContext.clear();
        }
    }

    private Object callDubbo(JsonNode call) throws Exception {
        Class<?> service = Class.forName(call.path("service").asText());
        Method method = findMethod(service, call);
        String[] types = new String[method.getParameterCount()];
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = method.getParameterTypes()[i].getName();
            args[i] = MAPPER.convertValue(call.path("args").path(i), Object.class);
        }
        ReferenceConfig<GenericService> reference = new ReferenceConfig<>();
        reference.setInterface(service.getName());
        reference.setGeneric("true");
        reference.setScope("remote");
        reference.setTimeout(120000);
        reference.setRegistry(new RegistryConfig(context.getEnvironment().getProperty("dubbo.registry.address")));
        try {
            if (call.hasNonNull("user")) {
                RpcContext.getContext().setAttachment(ProviderTraceFilter.SESSION_ATTACHMENT_KEY,
                    MAPPER.writeValueAsString(call.get("user")));
            }
            return reference.get().$invoke(method.getName(), types, args);
        } finally {
            reference.destroy();
        }
    }

    /**
     * 按方法名与参数个数找方法；重载同名同个数时，行中的 "types"（参数类型的简单名或全名）决定
     */
    private static Method findMethod(Class<?> service, JsonNode call) throws NoSuchMethodException {
        String name = call.path("method").asText();
        int count = call.path("args").size();
        for (Method method : service.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count && typesMatch(method, call.path("types"))) {
                return method;
            }
        }
        throw new NoSuchMethodException(service.getName() + "." + name + " with " + count + " arguments");
    }

    private static boolean typesMatch(Method method, JsonNode types) {
        for (int i = 0; i < types.size(); i++) {
            Class<?> type = method.getParameterTypes()[i];
            if (!types.get(i).asText().equals(type.getSimpleName()) && !types.get(i).asText().equals(type.getName())) {
                return false;
            }
        }
        return true;
    }

    private Object toArgument(Method method, int index, JsonNode value) throws IOException {
        Class<?> type = method.getParameterTypes()[index];
        if (type == MultipartFile.class) {
            return new PathMultipartFile(new File(value.asText()));
        }
        if (type == HttpServletResponse.class) {
            responseFile = File.createTempFile("crmcall-", ".out");
            return fileResponse(responseFile);
        }
        return MAPPER.convertValue(value, MAPPER.constructType(method.getGenericParameterTypes()[index]));
    }

    /**
     * 把写出的内容存入文件的 HttpServletResponse，其余方法不做事
     */
    private static HttpServletResponse fileResponse(File file) throws IOException {
        OutputStream stream = new FileOutputStream(file);
        ServletOutputStream servletStream = new ServletOutputStream() {
            @Override
            public void write(int b) throws IOException {
                stream.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                stream.write(b, off, len);
            }

            @Override
            public void flush() throws IOException {
                stream.flush();
            }

            @Override
            public void close() throws IOException {
                stream.close();
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
            }
        };
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(servletStream, StandardCharsets.UTF_8), true);
        return (HttpServletResponse) Proxy.newProxyInstance(CrmCall.class.getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, m, a) -> {
                switch (m.getName()) {
                    case "getOutputStream":
                        return servletStream;
                    case "getWriter":
                        return writer;
                    case "getCharacterEncoding":
                        return "UTF-8";
                    case "flushBuffer":
                        writer.flush();
                        return null;
                    default:
                        // Every other response method does nothing and returns false, 0 or null,
                        // so any status, headers or content type the called code sets are dropped,
                        // unlike a servlet container's response, which keeps them.
                        return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                }
            });
    }

    /**
     * 以本地文件作为上传文件
     */
    private static class PathMultipartFile implements MultipartFile {
        private final File file;

        PathMultipartFile(File file) {
            this.file = file;
        }

        @Override
        public String getName() {
            // Always "file", whereas a multipart file from a real request carries the name of its
            // form field.
            return "file";
        }

        @Override
        public String getOriginalFilename() {
            return file.getName();
        }

        @Override
        public String getContentType() {
            // Fixed whatever the file holds, whereas a real uploaded part reports the content type
            // the client sent.
            return "application/octet-stream";
        }

        @Override
        public boolean isEmpty() {
            return file.length() == 0;
        }

        @Override
        public long getSize() {
            return file.length();
        }

        @Override
        public byte[] getBytes() throws IOException {
            return Files.readAllBytes(file.toPath());
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return Files.newInputStream(file.toPath());
        }

        @Override
        public void transferTo(File dest) throws IOException {
            Files.copy(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
