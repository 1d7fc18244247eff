package app.platform;

import com.renbera.jqhzjsq.MainActivity;

/**
 * 客服平台通道处理器
 */
public final class CustomerServiceChannel {
    public final m2.o_2 channel;
    public final ActivityStateFunction config;
    public l2.k_2 callback;
    public final MainActivity activity;

    public CustomerServiceChannel(MainActivity activity, d2.l_2 messenger, ActivityStateFunction config) {
        G2.i.e(activity, "activity");
        G2.i.e(messenger, "messenger");
        this.activity = activity;
        this.config = config;
        this.channel = new m2.o_2(messenger, "jqhzjsq/customer_service");
        // Registered after every field is set; kind 4 passes this object, while AlipayHandler
        // passes kind 3.
        channel.b(new C0.b_2(4, this));
    }
}
