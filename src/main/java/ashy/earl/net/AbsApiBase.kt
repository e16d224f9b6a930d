package ashy.earl.net

/**
 * request performs the call; convertError maps any thrown failure into the type the retry policy
 * judges.
 */
abstract class AbsApiBase<in Engine, out Result, out Error : Throwable>(
        /**
         * 标记当前是使用的那个接口请求
         */
        @JvmField val method: String
) {

    /**
     * 请求
     *
     * @param engine api实现
     * @throws Throwable 网络异常
     */
    @Throws(Throwable::class)
    abstract fun request(engine: Engine): Result

    /**
     * 将原始异常转化为可以重试判断的异常
     *
     * @param error 原始异常
     * @return 包装后的异常
     */
    abstract fun convertError(error: Throwable): Error
}
