/*
 * Each constant carries one fixed string code, and getValue() returns that code.
 */
package kd.fi.iep.enums;

/**
 * 方案失败重试策略：值为重试次数（"0" 直接挂起，"1" 重试1次挂起，"3" 重试3次挂起）
 */
public enum FailRetryStrategy {
    IGNORE("0"),
    TRYAGAIN("1"),
    TRYAGAINTHREE("3");

    private final String value;

    FailRetryStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
