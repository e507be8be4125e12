package us.brivitra;

/**
 * Each constant prints as its bare numeric code, which is what players see in the failure dialogs.
 */
public enum ErrorCode {
    /**
     * 获取版本信息
     */
    API (10001),
    /**
     * 作弊
     */
    CHEAT (10002),
    /**
     * 版本更新
     */
    UPDATE (10003),
    CODE (10004);

    private int code;

    ErrorCode (int code) {
        this.code = code;
    }

    @Override
    public String toString () {
        return "" + this.code;
    }
}
