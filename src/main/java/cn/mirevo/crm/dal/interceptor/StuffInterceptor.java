/*
 * A MyBatis plugin around Executor.update that fills empty audit fields before inserts. intercept
 * sends INSERT statements to executeInsert and UPDATE statements to executeUpdate. Other commands,
 * and calls that do not match the two-argument signature, proceed unchanged. When a user is logged
 * in, executeInsert sets each null field whose name matches an AnnoEnum entry to the user id,
 * merchant id, corp id or the current time. It then runs the statement on the executor.
 * executeUpdate runs the statement without changing the parameter.
 */
package cn.mirevo.crm.dal.interceptor;

import cn.mirevo.crm.dal.annotations.AnnoEnum;
import cn.mirevo.crm.dal.util.ReflectUtil;

import com.kuaike.scrm.common.dto.CurrentUserInfo;
import com.kuaike.scrm.common.utils.LoginUtils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;

@Intercepts(@Signature(type = Executor.class, method = "update", args = { MappedStatement.class, Object.class }))
public class StuffInterceptor implements Interceptor {

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // The length check guards the casts of the two arguments declared in the @Signature.
        if (invocation.getTarget() instanceof Executor && invocation.getArgs().length == 2) {
            Executor executor = (Executor) invocation.getTarget();
            MappedStatement ms = (MappedStatement) invocation.getArgs()[0];
            Object paramObj = invocation.getArgs()[1];


            if (ms.getSqlCommandType() == SqlCommandType.INSERT) {
                return this.executeInsert(executor, ms, paramObj);
            } else if (ms.getSqlCommandType() == SqlCommandType.UPDATE) {
                return this.executeUpdate(executor, ms, paramObj);
            }
        }

        return invocation.proceed();
    }

    @Override
    public Object plugin(Object target) {
        // Plugin.wrap proxies only targets whose type is listed in @Intercepts, so only Executor
        // calls reach intercept.
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }


    private Object executeInsert(final Executor executor, final MappedStatement ms, final Object paramObj)
            throws IllegalAccessException, SQLException {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        if (user == null) {
            // With no logged-in user, the parameter is written exactly as given.
            return executor.update(ms, paramObj);
        }

        // 为空的审计字段按当前登录用户填充
        Field[] fields = ReflectUtil.getAllFields(paramObj);
        for (Field field : fields) {
            field.setAccessible(true);
            // Only null fields are filled, so values the caller already set are kept. Primitive
            // fields come back boxed and never null, so they are left as they are.
            Object value = field.get(paramObj);
            if (Objects.isNull(value)) {
                // Fields are chosen by comparing their names with each AnnoEnum type string, not
                // by annotations; a field that matches none is skipped.
                if (field.getName().equals(AnnoEnum.CREATE_BY.getAnnoType())) {
                    field.set(paramObj, user.getId());
                } else if (field.getName().equals(AnnoEnum.UPDATE_BY.getAnnoType())) {
                    field.set(paramObj, user.getId());
                } else if (field.getName().equals(AnnoEnum.BIZ_ID.getAnnoType())) {
                    field.set(paramObj, user.getBizId());
                } else if (field.getName().equals(AnnoEnum.CREATE_TIME.getAnnoType())) {
                    field.set(paramObj, new Date());
                } else if (field.getName().equals(AnnoEnum.UPDATE_TIME.getAnnoType())) {
                    field.set(paramObj, new Date());
                } else if (field.getName().equals(AnnoEnum.CORP_ID.getAnnoType())) {
                    field.set(paramObj, user.getCorpId());
                }
            }
        }
        return executor.update(ms, paramObj);
    }

    private Object executeUpdate(final Executor executor, final MappedStatement ms, final Object paramObj)
            throws IllegalAccessException, SQLException {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        if (user == null) {
            return executor.update(ms, paramObj);
        }

        return executor.update(ms, paramObj);
    }
}
