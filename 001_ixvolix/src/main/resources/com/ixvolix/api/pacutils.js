// The helper functions of proxy auto-config (PAC) scripts, appended by com.ixvolix.api.ProxySelector.
var PAC_DAYS = ['SUN', 'MON', 'TUE', 'WED', 'THU', 'FRI', 'SAT'];
var PAC_MONTHS = ['JAN', 'FEB', 'MAR', 'APR', 'MAY', 'JUN', 'JUL', 'AUG', 'SEP', 'OCT', 'NOV', 'DEC'];

function isPlainHostName(host) { return host.indexOf('.') < 0; }
function dnsDomainIs(host, domain) { return host.length >= domain.length && host.substring(host.length - domain.length) == domain; }
function localHostOrDomainIs(host, hostdom) { return host == hostdom || hostdom.indexOf(host + '.') == 0; }
function dnsDomainLevels(host) { return host.split('.').length - 1; }
function dnsResolve(host) {
    try { return String(java.net.InetAddress.getByName(host).getHostAddress()); } catch (e) { return null; }
}
function isResolvable(host) { return dnsResolve(host) != null; }
function myIpAddress() {
    try { return String(java.net.InetAddress.getLocalHost().getHostAddress()); } catch (e) { return '127.0.0.1'; }
}
function pacAddress(ip) { var p = ip.split('.'); return (p[0] << 24) | (p[1] << 16) | (p[2] << 8) | p[3]; }
function isInNet(host, pattern, mask) {
    var ip = /^\d+\.\d+\.\d+\.\d+$/.test(host) ? host : dnsResolve(host);
    return ip != null && (pacAddress(ip) & pacAddress(mask)) == (pacAddress(pattern) & pacAddress(mask));
}
function shExpMatch(str, shexp) {
    return new RegExp('^' + shexp.replace(/[.+^${}()|[\]\\]/g, '\\$&').replace(/\*/g, '.*').replace(/\?/g, '.') + '$').test(str);
}

// weekdayRange, dateRange and timeRange take an optional last argument 'GMT'.
function pacClock(args) {
    var gmt = args[args.length - 1] == 'GMT', d = new Date();
    if (gmt) args.pop();
    return gmt ? { day: d.getUTCDay(), date: d.getUTCDate(), month: d.getUTCMonth(), year: d.getUTCFullYear(),
                   seconds: d.getUTCHours() * 3600 + d.getUTCMinutes() * 60 + d.getUTCSeconds() }
               : { day: d.getDay(), date: d.getDate(), month: d.getMonth(), year: d.getFullYear(),
                   seconds: d.getHours() * 3600 + d.getMinutes() * 60 + d.getSeconds() };
}
// from..to, where a range with from after to wraps round (e.g. FRI..MON, DEC..FEB)
function pacInRange(value, from, to) { return from <= to ? from <= value && value <= to : value >= from || value <= to; }

function weekdayRange() {
    var a = Array.prototype.slice.call(arguments), now = pacClock(a);
    var from = PAC_DAYS.indexOf(a[0]), to = a.length > 1 ? PAC_DAYS.indexOf(a[1]) : from;
    return pacInRange(now.day, from, to);
}
// Each argument is a day of the month (1-31), a month name or a year; a range gives the same
// fields for its start and its end.
function dateRange() {
    var a = Array.prototype.slice.call(arguments), now = pacClock(a);
    function value(args, current) {
        var v = 0;
        for (var i = 0; i < args.length; i++) {
            var month = PAC_MONTHS.indexOf(args[i]);
            if (month >= 0) v += (current ? now.month : month) * 100;
            else if (args[i] > 31) v += (current ? now.year : args[i]) * 10000;
            else v += current ? now.date : args[i] * 1;
        }
        return v;
    }
    var from = a.slice(0, Math.max(1, a.length / 2)), to = a.length > 1 ? a.slice(a.length / 2) : from;
    return pacInRange(value(from, true), value(from, false), value(to, false));
}
// timeRange(hour), (hour1, hour2): whole hours, hour2 not included; (h1, m1, h2, m2) and
// (h1, m1, s1, h2, m2, s2): both ends included.
function timeRange() {
    var a = Array.prototype.slice.call(arguments), now = pacClock(a), hour = Math.floor(now.seconds / 3600);
    if (a.length == 1) return hour == a[0];
    if (a.length == 2) return pacInRange(hour, a[0] * 1, a[1] - 1);
    var n = a.length / 2;
    var from = a[0] * 3600 + a[1] * 60 + (n == 3 ? a[2] * 1 : 0);
    var to = a[n] * 3600 + a[n + 1] * 60 + (n == 3 ? a[n + 2] * 1 : 59);
    return pacInRange(now.seconds, from, to);
}
