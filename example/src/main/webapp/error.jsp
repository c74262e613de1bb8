<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>ESEC CSRF guard: rejected</title></head>
<body>
<p>Rejected: ${sessionScope.ESEC_ERROR_MSG}</p>
</body>
</html>
