// The example host: plays the part of the LMS host's pages, calling the plug-in's code.
// Start it with the README's start command, then type calls such as
//   RegistrationManager.addRegistration(Id.generateId(User.DATA_TYPE, "_3_1"), "01020300", "_1_1")
// request("course_id", "_1_1", "userId", "stu1") makes the request the host would hand in;
// sql("SELECT * FROM HOST_MAIL") shows what the stand-in host keeps.
import com.cydarel.*;
import blackboard.persist.Id;
import blackboard.data.user.User;
import blackboard.data.course.Course;
import blackboard.data.content.Content;
import java.util.*;
import static host.ExampleHost.*;
