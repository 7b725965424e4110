/*
 * A serializable driver and car profile, rendered into localized multi-line text for display. Each
 * decorated getter ends its lines with a newline, so the results can be joined directly. The
 * priorities are private and can only be set together through setPriority.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;

public class DriverInfo implements Serializable {
    public String drvName = "";
    public String drvCrewCode = "";
    public String drvCarMark = "";
    public String drvCarModel = "";
    public String drvCarColor = "";
    public String drvCarGosnumber = "";
    public int drvGroupId = 0;
    public String drvGroupName = "";
    public ArrayList<TMDriverClasses.TermAccount> termAccounts;

    private int staticPriority = 0;
    private int dynPriority = 0;
    private int commonPriority = 0;

    public String getInfoDecorated() {
        String info;

        // The first line always appears, with name and crew code. Each car line after it is added
        // only when its field is non-empty.
        info = String.format(Core.getString(R.string.s_crew_info_profile_code), drvName, drvCrewCode) + "\n";

        if (!drvCarMark.equals("")) {
            info += String.format("%s %s", Core.getString(R.string.s_crew_info_profile_mark), drvCarMark) + "\n";
        }
        if (!drvCarColor.equals("")) {
            info += String.format("%s %s", Core.getString(R.string.s_crew_info_profile_color), drvCarColor) + "\n";
        }
        if (!drvCarGosnumber.equals("")) {
            info += String.format("%s %s", Core.getString(R.string.s_crew_info_profile_gosnumber), drvCarGosnumber) + "\n";
        }

        return info;
    }

    public String getTermAccountsDecorated() {
        String acc = "";
        // termAccounts starts null and must be assigned before this call. An empty list gives an
        // empty string; otherwise there is one formatted line per account, with its pay system and
        // account.
        if (termAccounts.size() > 0) {
            for (int i = 0; i < termAccounts.size(); i++) {
                acc += String.format(Core.getString(R.string.s_crew_info_paysystem_acc),
                        termAccounts.get(i).paySystem, termAccounts.get(i).account) + "\n";
            }

        }

        return acc;
    }

    public String getPriorityDecorated() {
        // The format string receives the three priorities in the order static, dynamic, common, as
        // stored by setPriority.
        return String.format(Core.getString(R.string.s_crew_info_priority), staticPriority, dynPriority, commonPriority) + "\n";
    }

    public void setPriority(int _staticPriority, int _dynPriority, int _commonPriority) {
        staticPriority = _staticPriority;
        dynPriority = _dynPriority;
        commonPriority = _commonPriority;
    }
}
