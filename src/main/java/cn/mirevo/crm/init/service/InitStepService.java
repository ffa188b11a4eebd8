package cn.mirevo.crm.init.service;

/**
 * Persisted done flags for each initialization step, looked up by the step keys in BaseInit.
 */
public interface InitStepService {

    /**
     * 当前步骤是否没完成
     * @param step  初始化步骤，同一类的步骤尽量放一起
     *              {@link BaseInit}
     */
    boolean notDone(String step);

    /**
     * 当前步骤是否完成
     */
    boolean isDone(String step);

    /**
     * 设置完成步骤状态
     * @param step 初始化步骤
     * @param isDone  是否完成
     */
    void setIsDone(String step, boolean isDone);
}
