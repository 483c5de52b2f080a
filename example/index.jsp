<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://cj.com/google/geocode" prefix="google" %>
<google:geocode address='<%= request.getParameter("address") %>' key='<%= request.getParameter("key") %>'
	proxyHost='<%= request.getParameter("proxyHost") %>' proxyPort='<%= request.getParameter("proxyPort") %>'/>
<html>
<body>
<p>status: <%= status %></p>
<p>latitude: <%= latitude %></p>
<p>longitude: <%= longitude %></p>
</body>
</html>
