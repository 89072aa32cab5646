package com.obsatro.mysports.golf;

import com.obsatro.protobuf.kalbarri.model.Hole;
import com.obsatro.protobuf.kalbarri.model.Round;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = com.obsatro.mysports.MySportsApplication.class)
public class ScratchTest {
    @Test
    public void dump() {
        for (File f : new File("src/main/assets/kalbarri").listFiles()) {
            Round r = new Round(f);
            System.out.println(f.getName() + " id=" + r.getRoundId() + " course=" + r.getCourse().getCourseId() + " " + r.getCourse().getCourseName()
                + " par=" + r.getCourse().getPar() + " holes=" + r.getHoleMap().size() + " score=" + r.getRoundScore() + " date=" + r.getStartRoundDate()
                + " gir=" + r.getGirHolesCount() + " longest=" + r.getLongestShotDistance() + " loc=" + r.getLocation());
            StringBuilder sb = new StringBuilder();
            for (Hole h : r.getHoleMap().values()) sb.append(h.getHoleNumber()).append(":p").append(h.getPar()).append(" s").append(h.getStrokes()).append(" pu").append(h.getPutts()).append(" sw").append(h.getSwingEventMap().size()).append(" tee").append((int) h.getTeeShotDistance()).append(" gir").append(h.isGir()).append(" | ");
            System.out.println(sb);
        }
    }
}
