/*
 * Hooks MyBatis result-set handling so that mapper methods marked MapF2F or MapF2L receive a map
 * built directly from JDBC rows. For each statement, intercept resolves the mapper method once
 * through findMethod and caches either the Method or Boolean.FALSE under the statement id.
 * Statements with no annotated method, or called with a wrapper parameter, go to the normal
 * handler through proceed. The plugin method attaches the interceptor to result-set handlers, and
 * setProperties reads nothing.
 */
package cn.mirevo.crm.dal.interceptor;

import cn.mirevo.crm.dal.annotations.MapF2F;
import cn.mirevo.crm.dal.annotations.MapF2L;

import com.baomidou.mybatisplus.core.toolkit.Constants;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;

/**
 * {@link MapF2F} / {@link MapF2L} 注解方法的结果处理：
 * 查询结果的第一列为 key，第二列为 value，转换为 Map&lt;K, V&gt; 或 Map&lt;K, List&lt;V&gt;&gt;，
 * 忽略 key 或 value 为 null 的行；MapF2F 的 key 重复时保留第一个值
 */
@Intercepts(@Signature(type = ResultSetHandler.class, method = "handleResultSets", args = { Statement.class }))
public class MapResultInterceptor implements Interceptor {

    // Boolean.FALSE marks statements with no annotated method, because ConcurrentHashMap rejects
    // null values; caching it keeps findMethod from running again for them.
    private final Map<String, Object> methodCache = new ConcurrentHashMap<>();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Reflection reads the handler's private mappedStatement and parameterHandler fields,
        // which ResultSetHandler does not expose.
        MetaObject handler = SystemMetaObject.forObject(invocation.getTarget());
        MappedStatement ms = (MappedStatement) handler.getValue("mappedStatement");
        Object cached = methodCache.computeIfAbsent(ms.getId(), this::findMethod);
        Object parameter = ((ParameterHandler) handler.getValue("parameterHandler")).getParameterObject();
        // 同名的 BaseMapper 方法（条件构造器参数 ew）不转换
        if (!(cached instanceof Method) || parameter instanceof Map && ((Map<?, ?>) parameter).containsKey(Constants.WRAPPER)) {
            return invocation.proceed();
        }
        Method method = (Method) cached;
        boolean toList = method.isAnnotationPresent(MapF2L.class);
        // The return type must carry concrete type arguments, such as Map<Long, String>, or
        // Map<Long, List<String>> for MapF2L, since each argument is cast to Class to pick a type
        // handler.
        Type[] kv = ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments();
        Type valueType = toList ? ((ParameterizedType) kv[1]).getActualTypeArguments()[0] : kv[1];
        TypeHandlerRegistry registry = ms.getConfiguration().getTypeHandlerRegistry();
        TypeHandler<?> keyHandler = registry.getTypeHandler((Class<?>) kv[0]);
        TypeHandler<?> valueHandler = registry.getTypeHandler((Class<?>) valueType);

        Map<Object, Object> result = new LinkedHashMap<>();
        Statement statement = (Statement) invocation.getArgs()[0];
        // Only the current result set is read, with column 1 as key and column 2 as value; other
        // columns are ignored, and a null result set yields an empty map.
        try (ResultSet rs = statement.getResultSet()) {
            while (rs != null && rs.next()) {
                Object key = keyHandler.getResult(rs, 1);
                Object value = valueHandler.getResult(rs, 2);
                // Example: rows (1,a), (1,b), (2,null), (3,c) give {1=a, 3=c} for MapF2F and
                // {1=[a,b], 3=[c]} for MapF2L.
                if (key == null || value == null) {
                    continue;
                }
                if (toList) {
                    ((List<Object>) result.computeIfAbsent(key, k -> new ArrayList<>())).add(value);
                } else {
                    result.putIfAbsent(key, value);
                }
            }
        }
        // Mapper 方法返回的是这个列表的唯一元素
        return Collections.singletonList(result);
    }

    private Object findMethod(String statementId) {
        // Statement ids are the mapper interface name, a dot, then the method name.
        int dot = statementId.lastIndexOf('.');
        try {
            Class<?> mapper = Class.forName(statementId.substring(0, dot));
            // getMethods includes inherited public methods; the first annotated method with a
            // matching name is used.
            for (Method method : mapper.getMethods()) {
                if (method.getName().equals(statementId.substring(dot + 1))
                    && (method.isAnnotationPresent(MapF2F.class) || method.isAnnotationPresent(MapF2L.class))) {
                    return method;
                }
            }
        } catch (ClassNotFoundException e) {
            // 非 Mapper 接口的语句
        }
        return Boolean.FALSE;
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }
}
