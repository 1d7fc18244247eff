// Stand-in for the webview_flutter_android object that Dart creates with no argument (the plugin is
// not served).
package I0;

import s2.j_2;

public final class m_2 {
    public final int kind;
    public final j_2 api;

    public m_2(int kind, j_2 api) {
        this.kind = kind;
        this.api = api;
    }
}
