package oaid;

/**
 * OaidHelper treats an empty or invalid getRomOAID result as no OAID.
 */
public interface OaidProvider {

    /**
     * 是否支持获取 OAID。
     *
     * @return true 表示当前设备的 ROM 支持 OAID 接口，false 表示不支持。
     */
    boolean isSupported();

    /**
     * 获取 ROM OAID。
     *
     * @return OAID 字符串。
     */
    String getRomOAID();

}
