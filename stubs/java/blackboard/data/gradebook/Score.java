package blackboard.data.gradebook;

import blackboard.persist.Id;

/** Stand-in for the LMS host's API: a course member's grade in one gradebook column (HOST_SCORES). */
public class Score {
	private Id _lineitemId, _courseMembershipId;
	private String _grade;

	public Id getLineitemId() { return _lineitemId; }
	public void setLineitemId(Id lineitemId) { _lineitemId = lineitemId; }
	public Id getCourseMembershipId() { return _courseMembershipId; }
	public void setCourseMembershipId(Id courseMembershipId) { _courseMembershipId = courseMembershipId; }
	public String getGrade() { return _grade; }
	public void setGrade(String grade) { _grade = grade; }
}
