package com.dalsavia.viewer;

public class MessageStrings {
  // Echo back the input string
  public static String XLM (int msgNum, String pszInput)
  {
    return pszInput;
  }
  
  // Echo back the input string, performing a trivial insertion
  // Looks for first occurence of '$', replace with iszIns
  public static String XLMInsert (int msgNum, String iszInput, String iszIns)
  {
    String xlation = iszInput;
    int i;
    
    // Only the first '$' is replaced, so ("Page $ of $", "3") gives "Page 3 of $".
    if ((i=xlation.indexOf('$'))<0) return xlation;
    xlation = xlation.substring(0,i) + iszIns;
    if (i < iszInput.length() - 1)
    xlation += iszInput.substring(i + 1);
    return xlation;
  }

} // end of class MessageStrings
