package app.vpn;

public abstract class DispatcherHolder {
    public static final E1.f_2 dispatcher;

    static {
        xray.XrayStatusQuery query = new xray.XrayStatusQuery(2);
        dispatcher = new E1.f_2(query);
    }
}
