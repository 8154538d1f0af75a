/*
 * Holds one whitelist rule (nickname, match value, match type, delimiter, delimiter count) and
 * builds HTML edit and remove links keyed by its nickname.
 */
package com.cydarel;

public class WhiteListItem
{
  private String _nickname = null;
  private String _matchValue = null;
  private String _matchType = null;
  private String _delimiter = null;
  private String _delimiterNum = null;

  /**
   * Each argument but the nickname becomes an empty string when null, so the other getters never
   * return null; the nickname is kept as given.
   */
  public WhiteListItem(String nickname, String matchValue, String matchType,
      String delimiter, String delimiterNum)
  {
    _nickname = nickname;
    _matchValue = matchValue;
    if( _matchValue == null )
      _matchValue = "";
    
    _matchType = matchType;
    if( _matchType == null )
      _matchType = "";
    
    _delimiter = delimiter;
    if( _delimiter == null )
      _delimiter = "";

    _delimiterNum = delimiterNum;
    if( _delimiterNum == null )
      _delimiterNum = "";
  }

  public String getNickname()
  {
    return _nickname;
  }

  public String getMatchValue()
  {
    return _matchValue;
  }

  public String getMatchType()
  {
    return _matchType;
  }

  public String getDelimiter()
  {
    return _delimiter;
  }

  /**
   * Returns the delimiter count as the raw string given, unparsed.
   */
  public String getNumPrecedingDelimiters()
  {
    return _delimiterNum;
  }
  
  public String getEditUrl()
  {
    // The query parameter passes the nickname through Util.encode, but the link text uses it as
    // is.
    return "<a href='" + "EditCourseIdRule.jsp" + "?" + "nickname=" + Util.encode(_nickname) + "'>" + _nickname + "</a>";
  }
  
  public String getDeleteUrl()
  {
    return "<a href='DeleteCourseIdRule.jsp?nickname=" + Util.encode(_nickname) + "'>remove</a>";
  }
}
