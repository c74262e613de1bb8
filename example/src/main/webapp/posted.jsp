<%@ taglib uri="http://minozo.com/esec/csrfguard" prefix="csrf" %><csrf:tokenValidator/><%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>ESEC CSRF guard: posted</title></head>
<body>
<% String message = request.getParameter("message"); %>
<p>Accepted. Message: <%= message == null ? "" : message.replace("&", "&amp;").replace("<", "&lt;") %></p>
</body>
</html>
