<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://minozo.com/esec/csrfguard" prefix="csrf" %>
<!DOCTYPE html>
<html>
<head><title>ESEC CSRF guard: form</title></head>
<body>
<form method="post" action="posted.jsp">
	<csrf:tokenInput/>
	<label>Message <input type="text" name="message"/></label>
	<input type="submit" name="submit" value="Send"/>
</form>
</body>
</html>
