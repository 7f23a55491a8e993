# Stand-in for nginx's upload module, resumable uploads: python3 nginx_upload.py PORT DIR
import os,re,sys
from http.server import *
d=sys.argv[2];R={};N={}
class H(BaseHTTPRequestHandler):
 def ok(s,c,t):s.send_response(c);s.end_headers();s.wfile.write(t.encode())
 def held(s,i):return ','.join('%d-%d'%r for r in sorted(R.get(i,())))+'/%d'%N.get(i,0)
 def do_GET(s):s.ok(200,s.held(s.headers['Session-ID']))
 def do_POST(s):
  h=s.headers;i=h['Session-ID'];a,b,n=map(int,re.findall(r'\d+',h['X-Content-Range']));x=s.rfile.read(b-a+1);f=d+'/'+i;N[i]=n
  o=os.open(f,os.O_RDWR|os.O_CREAT);os.pwrite(o,x,a);os.close(o)
  if len(x)>b-a:R.setdefault(i,set()).add((a,b))
  if sum(b-a+1 for a,b in R.get(i,()))<n:return s.ok(201,s.held(i))
  g=d+'/'+re.findall('filename="(.*)"',h['Content-Disposition'])[0];os.replace(f,g);s.ok(200,'stored '+g)
HTTPServer(('127.0.0.1',int(sys.argv[1])),H).serve_forever()
